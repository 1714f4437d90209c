/*
 * Collects a journal entry (type, text, visible colleagues and photos) and uploads it as one
 * multipart request. The shared params map gathers the fields as the user works: onCreate adds the
 * user and company ids, the type dialog adds diaryType, the contact picker result adds visibles,
 * and submit adds content. submit then turns every map entry into a text form part and appends one
 * file part per chosen photo. On success it posts a WorkRefreshEvent on MainRxBus and closes the
 * screen.
 */
package com.landanor.linkservice.ui.work.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.pojo.work.JournalEnum
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.WorkRefreshEvent
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.common.GridPhotoChooseHelper
import com.landanor.linkservice.ui.contact.ContactActivity
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.view.BottomAlertDialog
import com.landanor.linkservice.view.TitleBar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import okhttp3.MultipartBody

class CreateJournalActivity : KtBaseActivity() {

    private var photoHelper: GridPhotoChooseHelper? = null

    /**
     * Holds every text field sent on submit. Repeated picks overwrite the same key rather than
     * adding another, and each value is sent as its toString.
     */
    private val params: MutableMap<String, Any> = mutableMapOf<String, Any>()

    /**
     * Keeps the last picker result so that reopening the contact picker preselects these users.
     */
    private val selectedUsers = mutableListOf<User>()

    private fun initView() {
        findViewById<TitleBar>(R.id.tb_create_log).setTitle(R.string.str_journal)
        findViewById<TitleBar>(R.id.tb_create_log).setMenuWithText(R.string.str_submit) {
            submit()
        }
        findViewById<RelativeLayout>(R.id.rl_log_type).setOnClickListener {
            showTypeDialog()
        }
        photoHelper = GridPhotoChooseHelper(this, findViewById(R.id.gv_pic))

        findViewById<TextView>(R.id.visible_range).setOnClickListener {
            // The picked users come back through onActivityResult under
            // REQUEST_CODE_CHOOSE_COLLEAGUE.
            ContactActivity.Builder(mActivity)
                    .selectUsers(selectedUsers).showDepartment().mode(ContactActivity.Mode.Multi).enableSelectAll().startForResult(REQUEST_CODE_CHOOSE_COLLEAGUE)
        }
    }

    /**
     * Replaces the selection rather than adding to it. An empty list turns "[]" into an empty
     * visibles value.
     */
    private fun updateVisibleUsers(list: List<User>) {
        selectedUsers.clear()
        selectedUsers.addAll(list)

        // The label shows a placeholder when nobody is selected and otherwise the count, so three
        // users give "3位同事".
        findViewById<TextView>(R.id.visible_range).text = if (selectedUsers.isEmpty()) "谁可以看" else "${selectedUsers.size}位同事"

        val ids = mutableListOf<Int>()
        for (user in list) {
            ids.add(user.userId)
        }

        // "[1, 2, 3]" -> "1, 2, 3"
        val subById: String = ids.toString().substring(1, ids.toString().length - 1)

        params["visibles"] = subById

    }


    private fun showTypeDialog() {
        val typeList = ArrayList<String>()
        typeList.addAll(resources.getStringArray(R.array.arr_log_type).toList())

        val dialog = BottomAlertDialog.newInstance(typeList)
        dialog.show(supportFragmentManager, "imagePickerDialog")
        // The chosen label goes into tv_type, which submit reads to tell whether a type was
        // picked. The matching key from JournalEnum.getKey becomes diaryType.
        dialog.setOnStringSelectedListener {
            findViewById<TextView>(R.id.tv_type).text = it
            params["diaryType"] = JournalEnum.getKey(it)
            dialog.dismiss()
        }
    }

    private fun submit() {
        val type = findViewById<TextView>(R.id.tv_type).text.toString()
        if (type.isNullOrEmpty()) {
            Toast.makeText(this, "请选择类型", Toast.LENGTH_SHORT).show()
            return
        }
        val content = findViewById<EditText>(R.id.et_remarks).text.toString().trim()
        if (content.isNullOrEmpty()) {
            Toast.makeText(this, "请填写内容", Toast.LENGTH_SHORT).show()
            return
        }

        params["content"] = findViewById<EditText>(R.id.et_remarks).text.toString().trim()

        val list = mutableListOf<MultipartBody.Part>()

        // Each entry becomes one text part. For example, userId 5 becomes a part named userId with
        // value "5". Photos follow, all under the same name imageFiles[].
        for (entity in params) {
            val part = MultipartBody.Part.createFormData(entity.key, entity.value.toString())
            list.add(part)
        }

        photoHelper?.paths?.forEach {
            list.add(AppClient.prepareFilePart("imageFiles[]", it))
        }
        // The request runs on the io scheduler and its callback on the main thread, so onResult
        // can show a toast and finish the activity.
        AppClient.apiStore.addDiary(*list.toTypedArray())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any>(this) {
                    override fun onResult(model: Any?) {
                        ToastUtils.showShort(this@CreateJournalActivity, "提交成功")
                        // Tells MainRxBus subscribers that the work data changed before this
                        // screen closes.
                        val event = WorkRefreshEvent()
                        event.journalId = 127
                        MainRxBus.get().post(event)
                        finish()
                    }
                })
    }

    companion object {

        const val REQUEST_CODE_CHOOSE_COLLEAGUE = 1003
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick keeps the earlier selection and visibles value.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            REQUEST_CODE_CHOOSE_COLLEAGUE -> {
                val visibles = ContactActivity.parseUsers(data)
                updateVisibleUsers(visibles)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_log)
        initView()
        // The identity fields are added after initView. company is asserted non-null, so a user
        // without a company throws here.
        params["userId"] = AuthManager.getUserInfo(mActivity).userId
        params["companyId"] = AuthManager.getUserInfo(mActivity).company!!.companyId
    }
}

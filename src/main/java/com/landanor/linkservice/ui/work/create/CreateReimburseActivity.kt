/*
 * Builds a reimbursement request form and sends it as a multipart upload. initView wires the
 * toolbar submit action, the amount filter and the photo and approver grids, and restores the last
 * approvers saved as JSON in AuthManager. Picker results and bus events refill the shared
 * approveList and visibleUsers, while visible ids and the user and company ids set in onCreate
 * collect in params. submit checks the fields, turns every params entry into a form part, adds the
 * photos, and on success saves the approvers, posts a refresh event and closes.
 */
package com.landanor.linkservice.ui.work.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hwangjr.rxbus.annotation.Subscribe
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.pojo.work.ApprovePerson
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.ApproveListEvent
import com.landanor.linkservice.rxbus.event.WorkRefreshEvent
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.common.GridApproveChooseHelper
import com.landanor.linkservice.ui.common.GridPhotoChooseHelper
import com.landanor.linkservice.ui.contact.ContactActivity
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.utils.TwoDecimalTextWatcher
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_create_reimburse.*
import okhttp3.MultipartBody

class CreateReimburseActivity : KtBaseActivity() {

    companion object {
        // 可见范围同事选择
        const val REQUEST_CODE_CHOOSE_COLLEAGUE = 1003
    }

    private var photoHelper: GridPhotoChooseHelper? = null
    private var approveHelper: GridApproveChooseHelper? = null

    // 构造API需要的参数
    private val params = mutableMapOf<String, Any?>()

    private val visibleUsers = mutableListOf<User>() // 可见范围
    /**
     * Shared by reference with GridApproveChooseHelper, so it is only changed in place with clear
     * and addAll and never reassigned.
     */
    private val approveList = ArrayList<User>() // 审批人列表

    private fun initView() {
        tb_create_reimburse.setTitle(R.string.str_reimburse)
        tb_create_reimburse.setMenuWithText(R.string.str_submit) {
            submit()
        }
        et_money.addTextChangedListener(TwoDecimalTextWatcher(mActivity))
        photoHelper = GridPhotoChooseHelper(this, gv_pic)

        approveHelper = GridApproveChooseHelper(this, gv_approve_person, approveList)

        visible_range.setOnClickListener {
            ContactActivity.Builder(mActivity).selectUsers(visibleUsers).showDepartment().mode(ContactActivity.Mode.Multi).enableSelectAll().startForResult(REQUEST_CODE_CHOOSE_COLLEAGUE)
        }

        // submit writes this value as a JSON array of User after a successful upload; an empty
        // value means nothing was saved, so parsing is skipped.
        if (AuthManager.getReimburseApprove(this).isNotEmpty()) {
            // This local list shadows the field; updateApproveList copies it into the field.
            val approveList = Gson().fromJson<List<User>>(AuthManager.getReimburseApprove(this), object : TypeToken<List<User>>() {}.type)
            updateApproveList(approveList)
        }
    }

    private fun updateApproveList(users: List<User>) {
        approveList.clear()
        approveList.addAll(users)
        // approveHelper is created in initView before any caller reaches here, so the non-null
        // assertion holds after that point.
        approveHelper!!.setData(approveList)
    }

    private fun submit() {
        val title = et_reimburse_reason.text.toString()
        // Trimmed checks reject input that is only spaces, and each failed check returns before
        // params is changed.
        if (title.trim().isEmpty()) {
            Toast.makeText(this, "请输入报销名称", Toast.LENGTH_SHORT).show()
            return
        }

        val amount = et_money.text.toString()
        if (amount.trim().isEmpty()) {
            Toast.makeText(this, "请输入金额", Toast.LENGTH_SHORT).show()
            return
        }

        if (approveList.isEmpty()) {
            Toast.makeText(this, "请选择审批人", Toast.LENGTH_SHORT).show()
            return
        }

        params["reimburseAmount"] = et_money.text.toString().trim()
        params["reimburseTitle"] = et_reimburse_reason.text.toString().trim()

        val approvePeople = mutableListOf<ApprovePerson>()
        // approveOrder starts at 1 and follows list position, so approvers [A, B] get orders 1 and
        // 2.
        approveList.forEachIndexed { index, it ->
            approvePeople.add(ApprovePerson().apply {
                userId = it.userId
                // A user without a company keeps the ApprovePerson default companyId.
                if (it.company != null) {
                    companyId = it.company!!.companyId
                }
                approveOrder = index + 1
            })
        }
        // The approvers travel as one JSON text field, not as separate parts.
        params["approveList"] = Gson().toJson(approvePeople)

        params["content"] = et_remarks.text.toString().trim()

        val filesParts = mutableListOf<MultipartBody.Part>()
        // Every params entry becomes a text part through toString, including userId, companyId and
        // visibles once set.
        for ((key, value) in params) {
            val valuePart = MultipartBody.Part.createFormData(key, value.toString())
            filesParts.add(valuePart)
        }

        // Each chosen photo is added under the same repeated field name imageFiles[].
        photoHelper?.paths?.forEach {
            val path = it
            val partPicture = AppClient.prepareFilePart("imageFiles[]", path)
            filesParts.add(partPicture)
        }

        // The request runs on the io scheduler, and the callback runs on the main thread so it can
        // show a toast and finish the activity.
        AppClient.apiStore
                .addReimburse(*filesParts.toTypedArray())
                .subscribeOn(Schedulers.io()) // 加载网络线程
                .observeOn(AndroidSchedulers.mainThread()) // 更新UI在主线程
                .subscribe(object : ApiCallback<Any>(this) {
                    override fun onResult(model: Any?) {
                        ToastUtils.showShort(this@CreateReimburseActivity, "提交成功")
                        // Saving only after success means the next form opens with the approvers
                        // that were last submitted.
                        val approveListJson = Gson().toJson(approveList)
                        AuthManager.setReimburseApprove(this@CreateReimburseActivity, approveListJson)
                        MainRxBus.get().post(WorkRefreshEvent().apply { reimburseId = 127 })
                        finish()
                    }
                })

    }

    private fun updateVisibleRange(selectedList: List<User>) {
        visibleUsers.clear()
        visibleUsers.addAll(selectedList)
        visible_range.text = if (visibleUsers.isEmpty()) "谁可以看" else "${visibleUsers.size}位同事"

        val userList = ArrayList<Int>()
        selectedList.forEach {
            userList.add(it.userId)
        }
        // List toString gives "[3, 7]", and cutting the first and last character leaves "3, 7". An
        // empty selection gives "".
        params["visibles"] = userList.toString().substring(1, userList.toString().length - 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker leaves the current selections as they were.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_CHOOSE_COLLEAGUE -> {
                    // 可见范围
                    updateVisibleRange(ContactActivity.parseUsers(data))
                }
                // Results for request code 1002 replace the approver list.
                1002 -> {
                    // 审批人
                    updateApproveList(ContactActivity.parseUsers(data))
                }
                else -> {
                }
            }
        }
    }

    /**
     * Replaces the approver contents in place, so the helper, which holds the same list, reads the
     * new entries.
     */
    @Subscribe
    fun onApprovalUpdate(event: ApproveListEvent) {
        approveList.clear()
        approveList.addAll(event.approveList)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_reimburse)
        initView()
        // The company non-null assertion requires the stored user to have a company; these ids go
        // into every submit.
        params["userId"] = AuthManager.getUserInfo(mActivity).userId
        params["companyId"] = AuthManager.getUserInfo(mActivity).company!!.companyId
        // Registering here and unregistering in onDestroy keeps bus events limited to the lifetime
        // of this activity.
        MainRxBus.get().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        MainRxBus.get().unregister(this)
    }
}

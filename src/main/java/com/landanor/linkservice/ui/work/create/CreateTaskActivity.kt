/*
 * Builds and submits a new task form. Executors and visible colleagues come back from
 * ContactActivity through onActivityResult, and the deadline comes from a time picker. Each choice
 * is written into the shared params map, and onCreate seeds it with the publisher and company ids.
 * submit validates the form, turns every entry in params into a multipart text field, adds the
 * chosen photos, and posts everything through addTask. On success it broadcasts a WorkRefreshEvent
 * and closes the screen.
 */
package com.landanor.linkservice.ui.work.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import com.bigkoo.pickerview.TimePickerView
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.WorkRefreshEvent
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.common.GridPhotoChooseHelper
import com.landanor.linkservice.ui.contact.ContactActivity
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.utils.ToastUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_create_task.*

import okhttp3.MultipartBody

/**
 * 新建任务界面
 */
class CreateTaskActivity : KtBaseActivity() {
    /**
     * These request codes tell onActivityResult which contact selection has returned.
     */
    companion object {
        const val REQUEST_CODE_CHOOSE_COLLEAGUE = 1003 // 选择任务同事
        const val REQUEST_CODE_CHOOSE_EXECUTORS = 1004 // 选择任务执行人
    }

    // region 私有变量

    private var timePicker: TimePickerView? = null
    private var endTime: Long = 0
    private var photoHelper: GridPhotoChooseHelper? = null
    /**
     * Holds the form fields that the pickers and submit share. Choosing again overwrites a key,
     * and every value is sent as its toString().
     */
    private val params = mutableMapOf<String, Any>()
    private val visibleUsers = mutableListOf<User>() // 任务可见人
    private val executors = mutableListOf<User>() // 任务执行人
    // endregion

    // region 初始化
    private fun initViews() {
        // 初始化标题栏
        tb_create_task.setTitle(R.string.str_task)
        // The text menu item in the title bar is the only trigger for submit.
        tb_create_task.setMenuWithText(R.string.str_submit) {
            submit()
        }

        // 可以上传图片的控件
        photoHelper = GridPhotoChooseHelper(this, gv_pic)

        // Opens the multi-select contact chooser with the current executors preselected.
        rl_executor.setOnClickListener {
            ContactActivity.Builder(mActivity)
                    .selectUsers(executors)
                    .showDepartment()
                    .mode(ContactActivity.Mode.Multi)
                    .enableSelectAll()
                    .startForResult(REQUEST_CODE_CHOOSE_EXECUTORS)
        }

        rl_deadline.setOnClickListener {
            // initTimePicker builds timePicker and runs in onCreate right after initViews, so it
            // is set before any click. tv_deadline is passed so the selection listener receives it
            // as the view to fill.
            timePicker!!.show(tv_deadline)
        }

        visible_range.setOnClickListener {
            ContactActivity.Builder(mActivity)
                    .selectUsers(visibleUsers)
                    .showDepartment()
                    .mode(ContactActivity.Mode.Multi)
                    .enableSelectAll()
                    .startForResult(REQUEST_CODE_CHOOSE_COLLEAGUE)
        }
    }

    /**
     * Stores the executor ids as a comma-separated string by stripping the brackets from the set's
     * toString. For example, {3, 7} gives "[3, 7]" and then "3, 7", while an empty list gives "".
     * Sets drop repeats, so two executors with the same name appear once in the label.
     */
    private fun showExecutors(items: List<User>) {
        val ids = mutableSetOf<Int>()
        val names = mutableSetOf<String>()
        items.forEach {
            ids.add(it.userId)
            names.add(it.name)
        }

        // 任务执行人的Id
        var executorIdsStr = ids.toString()
        executorIdsStr = executorIdsStr.substring(1, executorIdsStr.length - 1)
        params["executors"] = executorIdsStr

        executors.clear()
        executors.addAll(items)

        var executorNameStr = names.toString()
        executorNameStr = executorNameStr.substring(1, executorNameStr.length - 1)
        // An empty selection clears the label, and submit checks for that.
        tv_executor.text = if (executors.isEmpty()) "" else String.format(resources.getString(R.string.str_executors), executorNameStr)
    }
    // endregion

    private fun submit() {
        // The start time is the moment of submission, formatted as year-month-day hour:minute.
        var startTime = TimeUtils.timeFormatData(System.currentTimeMillis(), TimeUtils.FORMAT_YMD_HM)
        params["startTime"] = startTime

        // Both the label and the list must be non-empty before submitting.
        if (tv_executor.text.isNullOrEmpty() || executors.isEmpty()) {
            Toast.makeText(this, "请选择执行人", Toast.LENGTH_SHORT).show()
            return
        }

        if (tv_deadline.text.isNullOrEmpty()) {
            Toast.makeText(this, "请选择截止时间", Toast.LENGTH_SHORT).show()
            return
        }

        val title = et_theme.text.toString()
        if (title.trim().isEmpty()) {
            Toast.makeText(this, "请输入主题", Toast.LENGTH_SHORT).show()
            return
        }
        params["taskTitle"] = et_theme.text.toString().trim()

        params["content"] = et_remarks.text.toString().trim()// 任务备注

        // Part
        val parts: MutableList<MultipartBody.Part> = mutableListOf()
        // Every param becomes a text form part, including the ids seeded in onCreate and visibles
        // or endTime if they were chosen.
        for (entry in params.entries) {
            val part = MultipartBody.Part.createFormData(entry.key, entry.value.toString())
            parts.add(part)
        }

        // Each selected image is added under the same repeated field name.
        photoHelper?.let {
            it.paths.forEach { imagePath ->
                parts.add(AppClient.prepareFilePart("imageFiles[]", imagePath))
            }
        }

        // The parts are spread as varargs. The request runs on the io scheduler, and the callback
        // runs on the main thread, where it can touch views.
        AppClient.apiStore.addTask(*parts.toTypedArray())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any>(this@CreateTaskActivity) {
                    override fun onResult(model: Any?) {
                        ToastUtils.showShort(this@CreateTaskActivity, "提交成功")

                        // 通知工作页刷新
                        val event = WorkRefreshEvent()
                        event.taskId = 127
                        MainRxBus.get().post(event)

                        finish()
                    }
                })
    }

    /**
     * Unlike showExecutors, this builds the id string from a list, so duplicate ids are kept. The
     * label shows only the number of colleagues.
     */
    private fun showVisibleUsers(items: List<User>) {
        visibleUsers.clear()
        visibleUsers.addAll(items)
        visible_range.text = if (visibleUsers.isEmpty()) "谁可以看" else "${visibleUsers.size}位同事"

        val ids = mutableListOf<Int>()
        items.forEach { ids.add(it.userId) }
        var idsStr = ids.toString()
        idsStr = idsStr.substring(1, idsStr.length - 1)
        params["visibles"] = idsStr
    }

    private fun initTimePicker() {
        // 截止时间
        val allTime = booleanArrayOf(true, true, true, true, true, false)
        timePicker = TimePickerView.Builder(this, TimePickerView.OnTimeSelectListener { date, v ->
            val currentTimeMillis = System.currentTimeMillis()
            // A past time is rejected with a toast, and the earlier deadline stays unchanged.
            if (currentTimeMillis > date.time) {
                ToastUtils.showShort(mActivity, "结束时间不能小于当前时间")
            } else {
                endTime = date.time

                val deadline = TimeUtils.timeFormatData(date, TimeUtils.FORMAT_YMD_HM)
                params["endTime"] = deadline
                (v as TextView).text = deadline
            }
        }).setType(allTime).build()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are ignored, so earlier selections stay as they were.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_CHOOSE_COLLEAGUE -> showVisibleUsers(ContactActivity.parseUsers(data))
                REQUEST_CODE_CHOOSE_EXECUTORS -> showExecutors(ContactActivity.parseUsers(data))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_task)
        initViews()
        initTimePicker()

        // Seeds the fixed fields once per creation. The !! on company throws if the logged-in user
        // has no company.
        params["publishUserId"] = AuthManager.getUserInfo(mActivity).userId
        params["companyId"] = AuthManager.getUserInfo(mActivity).company!!.companyId
    }
}

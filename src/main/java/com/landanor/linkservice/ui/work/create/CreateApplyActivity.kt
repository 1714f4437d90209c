/*
 * Collects an application made of text content, optional photos, an ordered approver list and an
 * optional visibility range, and submits it as one multipart request. formParams gathers userId
 * and companyId in onCreate, visibles from contact-picker results, and approveList and content at
 * submit time; each entry becomes one form-data part. The approver list starts from a JSON string
 * stored through AuthManager. It is then replaced by picker results and ApproveListEvent posts,
 * and written back after a successful submit. Registering on MainRxBus in onCreate is paired with
 * unregistering in onDestroy.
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

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_create_apply.*

import okhttp3.MultipartBody

class CreateApplyActivity : KtBaseActivity() {

    private var photoHelper: GridPhotoChooseHelper? = null
    /**
     * Every value is sent with toString at submit time, so each entry ends up as a plain text form
     * field.
     */
    private val formParams = mutableMapOf<String, Any>()
    private var approveHelper: GridApproveChooseHelper? = null
    private val visibleUsers = mutableListOf<User>()
    /**
     * Passed to GridApproveChooseHelper when it is built, then only cleared and refilled, never
     * reassigned, so the same list object is used throughout.
     */
    private val approveList = arrayListOf<User>()

    companion object {
        const val REQUEST_CODE_CHOOSE_COLLEAGUE = 1003
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_apply)
        initView()
        // The stored user must have a company; company!! throws if it is null.
        formParams["userId"] = AuthManager.getUserInfo(mActivity).userId
        formParams["companyId"] = AuthManager.getUserInfo(mActivity).company!!.companyId
        // This registration is what lets onApprovalUpdate receive ApproveListEvent posts.
        MainRxBus.get().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        MainRxBus.get().unregister(this)
    }

    private fun initView() {
        tb_create_apply.setTitle(R.string.str_apply)
        tb_create_apply.setMenuWithText(R.string.str_submit) { submitApply() }
        photoHelper = GridPhotoChooseHelper(this, gv_pic)
        approveHelper = GridApproveChooseHelper(this, gv_approve_person, approveList)

        visible_range.setOnClickListener {
            ContactActivity.Builder(mActivity)
                    .selectUsers(visibleUsers).showDepartment().mode(ContactActivity.Mode.Multi).enableSelectAll()
                    .startForResult(REQUEST_CODE_CHOOSE_COLLEAGUE)
        }
        // Only a non-empty saved string is parsed; it holds the User list written after a
        // successful submit, so the first submission starts with no approvers.
        if (AuthManager.getApplyApprove(this).isNotEmpty()) {
            //初始化存储的审批人名单
            val approveListStr = AuthManager.getApplyApprove(this)
            val approvePersons = Gson().fromJson<List<User>>(approveListStr, object : TypeToken<List<User>>() {}.type)
            setApproveList(approvePersons)
        }
    }


    private fun setApproveList(list: List<User>) {
        approveList.clear()
        approveList.addAll(list)
        // approveHelper is created in initView before the saved list is applied, so the !! holds
        // for calls from initView onward.
        approveHelper!!.setData(approveList)
    }

    private fun submitApply() {
        val s = et_remarks.text.toString()
        if (s.trim().isEmpty()) {
            Toast.makeText(this, "请输入申请内容", Toast.LENGTH_SHORT).show()
            return
        }
        // Both checks return before any form field is written, so a rejected attempt leaves
        // formParams unchanged.
        if (approveList.isEmpty()) {
            Toast.makeText(this, "请选择审批人", Toast.LENGTH_SHORT).show()
            return
        }
        //审批人列表
        val chosenApproveList = mutableListOf<ApprovePerson>()
        // approveOrder is 1-based and follows list order: approvers [A, B] get orders 1 and 2.
        var i = 0
        for (approver in approveList) {
            i++
            val approvePerson = ApprovePerson()
            approvePerson.userId = approver.userId
            // An approver without a company keeps ApprovePerson's default companyId.
            if (approver.company != null) {
                approvePerson.companyId = approver.company!!.companyId
            }
            approvePerson.approveOrder = i
            chosenApproveList.add(approvePerson)
        }
        val approvePersonList = Gson().toJson(chosenApproveList)
        formParams["approveList"] = approvePersonList
        formParams["content"] = et_remarks.text.toString().trim()
        val multipartList = mutableListOf<MultipartBody.Part>()

        // The map keeps its entries between attempts, so a retry overwrites approveList and
        // content instead of duplicating them.
        for ((key, value) in formParams.entries) {
            multipartList.add(MultipartBody.Part.createFormData(key, value.toString()))
        }

        if (photoHelper != null) {
            // Each path becomes a separate file part under the same name imageFiles[]; with no
            // photos only text parts are sent.
            for (path in photoHelper!!.paths) {
                multipartList.add(AppClient.prepareFilePart("imageFiles[]", path))
            }
        }
        // The request runs on the IO scheduler, and the callback is observed on the main thread,
        // where the toast and finish() run.
        AppClient.apiStore.addApply(*multipartList.toTypedArray())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any>(this) {
                    override fun onResult(model: Any?) {
                        ToastUtils.showShort(this@CreateApplyActivity, "提交成功")
                        AuthManager.setApplyApprove(this@CreateApplyActivity, Gson().toJson(approveList))
                        // The event goes to every MainRxBus subscriber of WorkRefreshEvent;
                        // applyId is set to a fixed value rather than anything returned by the
                        // request.
                        val event = WorkRefreshEvent()
                        event.applyId = 127
                        MainRxBus.get().post(event)
                        //提交成功将审批人信息保存到本地 再次填写时可以默认添加
                        finish()
                    }
                })
    }

    private fun setVisibleUsers(users: List<User>) {
        visibleUsers.clear()
        visibleUsers.addAll(users)
        val textView = visible_range
        // Three selected colleagues give "3位同事"; an empty selection brings back the placeholder
        // text.
        textView.text = if (visibleUsers.isEmpty()) "谁可以看" else "${visibleUsers.size}位同事"

        val list = mutableListOf<Int>()
        for (user in users) {
            list.add(user.userId)
        }
        // List.toString gives "[1, 2, 3]", and the substring strips the brackets, leaving "1, 2,
        // 3" with comma-space separators; an empty list gives "[]", which becomes "".
        val id = list.toString().substring(1, list.toString().length - 1)
        formParams["visibles"] = id
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are ignored, so the current selections stay.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Results for request code 1002 replace the approver list through setApproveList,
                // which also refreshes the grid.
                1002 -> {
                    setApproveList(ContactActivity.parseUsers(data))
                }
                REQUEST_CODE_CHOOSE_COLLEAGUE -> {
                    // 可见用户选择同事
                    setVisibleUsers(ContactActivity.parseUsers(data))
                }
            }
        }
    }

    @Subscribe
    fun onApprovalUpdate(event: ApproveListEvent) {
        // The contents are replaced in place; submitApply reads this list, so the next submission
        // uses the event's approvers in the event's order.
        approveList.clear()
        approveList.addAll(event.approveList)
    }
}

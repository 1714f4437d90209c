/*
 * Lists leave requests and handles approvals from them. refreshContent picks one of four list
 * calls. It uses the employee query built once in onCreate when newInstance got a positive user
 * id; otherwise it uses the unread, waiting or plain list, driven by the inherited params and
 * flags. Approve, refuse and change-approver all go through a row's ApproveBottomDialog, which
 * first records the row's leaveId in a field that submitApproval and the picker result read later.
 * Bus events, registered in onViewCreated and dropped in onDestroyView, reload the list or patch
 * one row's reply count in place.
 */
package com.landanor.linkservice.ui.work.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.hwangjr.rxbus.annotation.Subscribe
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.http.ResponseListData
import com.landanor.linkservice.pojo.work.ApproveEnum
import com.landanor.linkservice.pojo.work.Leave
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.AttentionEvent
import com.landanor.linkservice.rxbus.event.ReplyEvent
import com.landanor.linkservice.rxbus.event.WorkRefreshEvent
import com.landanor.linkservice.ui.base.AbstractRecyclerViewAdapter
import com.landanor.linkservice.ui.contact.ContactActivity
import com.landanor.linkservice.ui.work.ReplyActivity
import com.landanor.linkservice.ui.work.holder.LeaveViewHolder
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.view.ApproveBottomDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 请假列表界面。With a user id from newInstance it lists that employee's leave in the given span,
 * all in one page, and hands the parsed items to the result listener.
 */
class LeaveFragment : BaseWorkFragment() {

    /**
     * Shared by the dialog callbacks and onActivityResult, so change-approver keeps the row's id
     * across the trip to the contact picker. Only one pending approval is tracked at a time.
     */
    private var leaveId = 0
    /**
     * Filled only for the employee view; all other modes use the inherited params map.
     */
    private val queryParams: MutableMap<String, Any> = LinkedHashMap()
    private var filterByEmployee = false
    private var resultListener: ((List<Leave>?) -> Unit)? = null

    fun setOnResultListener(listener: (List<Leave>?) -> Unit) {
        resultListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            val userId = getInt("ARG_USER_ID")
            // A userId of 0, the newInstance default, keeps the normal list mode.
            if (userId > 0) {
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                filterByEmployee = true
                queryParams["pageId"] = 1
                // One page as large as possible, so the whole span arrives in one reply.
                queryParams["pageSize"] = Int.MAX_VALUE
                queryParams["employeeId"] = userId
                // The times are epoch milliseconds from newInstance, formatted in the device's
                // time zone.
                queryParams["startTime"] = format.format(Date(getLong("ARG_START_TIME")))
                queryParams["endTime"] = format.format(Date(getLong("ARG_END_TIME")))
            }
        }
    }

    override fun generateAdapter(): LeaveAdapter {
        return LeaveAdapter()
    }

    inner class LeaveAdapter : AbstractRecyclerViewAdapter<JsonObject, LeaveViewHolder>() {
        override fun onBindViewHolder(holder: LeaveViewHolder, position: Int, payloads: MutableList<Any>) {
            // With no payload the row is fully bound. With one, such as "LeaveReply" from
            // onReplySuccess, only the reply count is redrawn from the row's JSON.
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position)
            } else {
                // Rows are kept as raw JsonObject and parsed into Leave each time one is needed.
                val data = Gson().fromJson(getItem(position), Leave::class.java)
                ViewUtils.replyCount(mActivity, data.commentNum, holder.mTvReply, holder.mReplyTv)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LeaveViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_work_leave, parent, false)
            val holder = LeaveViewHolder(mActivity, view)
            holder.setOnLeaveClickListener(object : LeaveViewHolder.OnLeaveClickListener {
                override fun onApproveClick(item: Leave) {
                    val dialog = ApproveBottomDialog()
                    dialog.setOnItemClickListener(object : ApproveBottomDialog.OnItemClickListener {
                        override fun onAgreeApprove() {
                            leaveId = item.leaveId
                            submitApproval(ApproveEnum.PASS.name)
                            dialog.dismiss()
                        }

                        override fun onDisagreeApprove() {
                            leaveId = item.leaveId
                            submitApproval(ApproveEnum.REFUSED.name)
                            dialog.dismiss()
                        }

                        override fun onChangeApproval() {
                            leaveId = item.leaveId
                            // Opens the contact picker in single mode with the current user's id;
                            // its answer comes back to onActivityResult under request code 1101.
                            ContactActivity.Builder(this@LeaveFragment)
                                    .showDepartment()
                                    .attachToNoneUsers(AuthManager.getUserInfo(mActivity).userId)
                                    .mode(ContactActivity.Mode.Single)
                                    .startForResult(1101)
                            dialog.dismiss()
                        }
                    })
                    dialog.show(childFragmentManager, "approve")
                }

                override fun onLeaveReplyClick(adapterPosition: Int) {
                    val data = Gson().fromJson(getItem(adapterPosition), Leave::class.java)
                    val intent = Intent(mActivity, ReplyActivity::class.java)
                    intent.putExtra("leaveId", data.leaveId)
                    intent.putExtra("position", adapterPosition)
                    intent.putExtra("commentNum", data.commentNum)
                    startActivity(intent)
                }
            })
            return holder
        }
    }

    private fun submitApproval(approveStatus: String) {
        val params = LinkedHashMap<String, Any>()
        params["userId"] = AuthManager.getUserInfo(mActivity).userId
        params["leaveId"] = leaveId
        params["approveStatus"] = approveStatus
        AppClient.apiStore.approveLeave(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any>(this) {
                    override fun onResult(model: Any?) {
                        // A full reload from page 1 shows the new status.
                        refreshContent(true)
                        ToastUtils.showShort(mActivity, "操作成功")
                    }
                })
    }

    private fun changeApprover(params: Map<String, Any>) {
        AppClient.apiStore.changeLeaveApproveUser(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any>(this) {
                    override fun onResult(model: Any?) {
                        refreshContent(true)
                        ToastUtils.showShort(mActivity, "操作成功")
                    }
                })
    }

    override fun refreshContent(refresh: Boolean) {
        if (refresh) {
            // A refresh restarts at page 1; otherwise mPageId is the next page to fetch.
            mPageId = 1
        }
        // Written even in employee mode, where params goes unused and queryParams keeps pageId at
        // 1.
        params["pageId"] = mPageId

        val observable =
                when {
                    // The employee check comes first, so it wins over queryAssociate and
                    // forMessage.
                    filterByEmployee -> AppClient.apiStore.findLeaveList(queryParams)
                    queryAssociate && forMessage -> AppClient.apiStore.findNotReadLeaveList(params)
                    queryAssociate -> AppClient.apiStore.findWaitLeaveList(params)
                    else -> AppClient.apiStore.findLeaveList(params)
                }

        observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<ResponseListData<JsonObject>>(this) {

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        contentFragment.loadError()
                    }

                    override fun onFinish() {
                        loadFinish()
                    }

                    override fun onResult(model: ResponseListData<JsonObject>?) {
                        // The employee's list comes whole, so it always replaces the rows.
                        contentFragment.loadSuccess(model?.list, refresh || filterByEmployee)
                        // In employee mode the parsed list goes to the listener, or null when no
                        // list came, and mPageId never moves.
                        if (filterByEmployee) {
                            resultListener?.invoke(model?.list?.map { Gson().fromJson(it, Leave::class.java) })
                        } else if (model != null && model.list.isNotEmpty()) {
                            // The page advances only when the reply had rows, so an empty page is
                            // asked for again on the next load.
                            mPageId++
                        }
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed pick for the change-approver request is handled; a cancel is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1101) {
            val users = ContactActivity.parseUsers(data)
            // An empty pick sends nothing; when several users come back, only the first is used.
            if (users.isNotEmpty()) {
                val params = LinkedHashMap<String, Any>()
                params["leaveId"] = leaveId
                params["beforeUserId"] = AuthManager.getUserInfo(mActivity).userId
                // Moves the approval from the current user to the picked one.
                params["afterUserId"] = users[0].userId
                changeApprover(params)
            }
        }
    }

    @Subscribe
    fun onAttentionChange(event: AttentionEvent) {
        refreshContent(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        MainRxBus.get().unregister(this)
    }

    @Subscribe
    fun onNeedRefresh(event: WorkRefreshEvent) {
        // Events with a leaveId below 0 are ignored.
        if (event.leaveId > -1) {
            refreshContent(true)
        }
    }

    @Subscribe
    fun onReplySuccess(event: ReplyEvent) {
        // The position must lie inside the current list, which may have changed since the reply
        // screen opened.
        if (event.leaveId > -1 && event.position in 0 until (adapter?.itemCount ?: 0)) {
            // Patching the stored JSON lets the payload bind in LeaveAdapter read the new count
            // without a reload.
            adapter?.getItem(event.position)?.remove("commentNum")
            adapter?.getItem(event.position)?.addProperty("commentNum", event.commentNum)
            // The payload makes LeaveAdapter redraw only that row's reply count.
            adapter?.notifyItemChanged(event.position, "LeaveReply")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered here and unregistered in onDestroyView, so events arrive only while the view
        // exists.
        MainRxBus.get().register(this)
        if (filterByEmployee) {
            // Both refresh flags of the content fragment are switched off in employee mode, where
            // the whole span comes in one load.
            contentFragment.enableRefresh(false, false)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(userId: Int = 0, startTime: Long = 0, endTime: Long = 0): LeaveFragment {
            val fragment = LeaveFragment()
            val args = Bundle()
            args.putInt("ARG_USER_ID", userId)
            args.putLong("ARG_START_TIME", startTime)
            args.putLong("ARG_END_TIME", endTime)
            fragment.arguments = args
            return fragment
        }
    }
}

/*
 * Shows one leave request with its approval state and its paged comments, loaded by the leave id
 * passed in the starting intent. onCreate registers with MainRxBus and wires the views, then
 * loadLeaveDetail fetches the leave; when the leave reports comments, loadComments fills the
 * adapter page by page. The approve, refuse, reassign and delete actions each call the API and
 * then either reload the detail or post a bus event and finish. Bus events for attention changes
 * and replies feed back into the same load methods, so leaveId, commentNum, pageId and queryParams
 * are shared across all of these paths.
 */
package com.landanor.linkservice.ui.work.detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Toast

import com.hwangjr.rxbus.annotation.Subscribe
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.http.ResponseListData
import com.landanor.linkservice.pojo.work.ApproveEnum
import com.landanor.linkservice.pojo.work.Leave
import com.landanor.linkservice.pojo.work.ReplyBean
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.AttentionEvent
import com.landanor.linkservice.rxbus.event.ReplyEvent
import com.landanor.linkservice.rxbus.event.WorkRefreshEvent
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.contact.ContactActivity
import com.landanor.linkservice.ui.work.ReplyActivity
import com.landanor.linkservice.ui.work.detail.adapter.LeaveDetailAdapter
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.view.ApproveBottomDialog
import com.landanor.linkservice.view.SureOrCancelDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_work_detail.*

class LeaveDetailActivity : KtBaseActivity() {

    // Intent extra keys and launchers; the one-argument start leaves POSITION unset, so the screen
    // reads it as -1.
    companion object {
        const val LEAVE_ID = "leaveId"
        const val POSITION = "position"

        fun start(context: Context, leaveId: Int) {
            context.startActivity(Intent(context, LeaveDetailActivity::class.java).putExtra(LEAVE_ID, leaveId))
        }

        fun start(context: Context, leaveId: Int, position: Int) {
            context.startActivity(Intent(context, LeaveDetailActivity::class.java)
                    .putExtra(LEAVE_ID, leaveId)
                    .putExtra(POSITION, position))
        }
    }

    // Created in initViews before any load, which is why loadComments dereferences it with !!.
    private var adapter: LeaveDetailAdapter? = null

    // -1 marks a missing extra; onCreate then shows only the empty view and never calls the API.
    private var leaveId: Int = -1
    private var position = -1
    // Stays -1 until the first detail load copies the server's count, then tracks deletions and
    // reply events.
    private var commentNum: Int = -1

    // Next comment page to request: reset to 1 on refresh and advanced only after a non-empty
    // page.
    private var pageId = 1
    // Shared body for findLeaveComments; pageSize and leaveId are put once in onCreate, and
    // loadComments rewrites only pageId before each call.
    private val queryParams = LinkedHashMap<String, Any>()

    // Holds just the latest page, because it is cleared whenever a response arrives; the adapter
    // keeps the accumulated list.
    private val replies = ArrayList<ReplyBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_work_detail)

        // Paired with unregister in onDestroy so the @Subscribe handlers receive events only while
        // the activity exists.
        MainRxBus.get().register(this)

        tb_work_detail.setTitle(R.string.str_leave_detail)

        // Both extras default to -1 when absent.
        leaveId = intent.getIntExtra(LEAVE_ID, -1)
        position = intent.getIntExtra(POSITION,-1)
        initViews()

        // Set before any comment request can run, since loadComments is reached only through a
        // finished detail load or a user action.
        queryParams["pageSize"] = 10
        queryParams["leaveId"] = leaveId

        if (leaveId > -1) {
            showProgressDialog()
            loadLeaveDetail()
        } else {
            // Without a valid id the content and both bottom bars stay hidden and only the empty
            // view shows.
            refresh_layout.visibility = View.GONE
            ll_execute.visibility = View.GONE
            ll_reply.visibility = View.GONE

            data_null.visibility = View.VISIBLE
            net_error.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        MainRxBus.get().unregister(this)
    }

    private fun initViews() {
        header.setColorSchemeColors(ContextCompat.getColor(mActivity as Context, R.color.colorPrimary))
        // Pull-to-refresh reloads the whole detail, which restarts comments at page 1 when any
        // exist; load-more fetches only the next comment page.
        refresh_layout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                loadLeaveDetail()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                loadComments(false)
            }
        })

        // Both retry views call loadLeaveDetail with the current leaveId, including -1 when the
        // extra was missing.
        data_null.setOnClickListener { loadLeaveDetail() }
        net_error.setOnClickListener { loadLeaveDetail() }

        // Everything starts hidden; the first detail response decides which views appear.
        refresh_layout.visibility = View.GONE
        ll_execute.visibility = View.GONE
        ll_reply.visibility = View.GONE

        adapter = LeaveDetailAdapter(mActivity as Context)
        // The adapter hands back the id of the comment the user chose to delete.
        adapter?.setOnLeaveDetailClickListener {
            deleteComment(it)
        }
        val layoutManager = ChildFocusLessLayoutManager(mActivity as Context)
        content_view.layoutManager = layoutManager
        content_view.adapter = adapter
    }

    // Sends the current user, the leave and the chosen status; on success the detail is reloaded
    // so the bottom bars reflect the new approval state.
    private fun approveLeave(status: String) {
        val map = LinkedHashMap<String, Any>()
        map["userId"] = AuthManager.getUserInfo(mActivity as Context).userId
        map["leaveId"] = leaveId
        map["approveStatus"] = status

        AppClient.apiStore.approveLeave(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any>(this) {
                    override fun onResult(model: Any?) {
                        loadLeaveDetail()
                        ToastUtils.showShort(mActivity as Context, "操作成功")
                    }
                })

    }

    // Any AttentionEvent triggers a full reload; the event's contents are not read.
    @Subscribe
    fun onAttentionChange(@Suppress("UNUSED_PARAMETER") event: AttentionEvent) {
        loadLeaveDetail()
    }

    // Fetches the leave, then picks the visible view set, installs the action listeners and either
    // loads comments or ends the loading indicators.
    private fun loadLeaveDetail() {
        AppClient.apiStore.findOneLeave(leaveId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<Leave>(this) {
                    // On failure only the network-error view stays visible, and both the progress
                    // dialog and the refresh spinner are stopped.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        dismissProgressDialog()
                        refresh_layout.finishRefresh()
                        refresh_layout.visibility = View.GONE
                        net_error.visibility = View.VISIBLE
                        ll_reply.visibility = View.GONE
                        ll_execute.visibility = View.GONE
                        data_null.visibility = View.GONE
                    }

                    override fun onResult(model: Leave?) {
                        // A successful call with no leave shows the empty view and ends the
                        // loading indicators.
                        if (model == null) {
                            dismissProgressDialog()
                            refresh_layout.finishRefresh()
                            refresh_layout.visibility = View.GONE
                            net_error.visibility = View.GONE
                            ll_reply.visibility = View.GONE
                            ll_execute.visibility = View.GONE
                            data_null.visibility = View.VISIBLE
                            return
                        }

                        refresh_layout.visibility = View.VISIBLE
                        net_error.visibility = View.GONE
                        data_null.visibility = View.GONE

                        // Only the applicant may delete the leave request
                        if (model.userId == AuthManager.getUserInfo(mActivity as Context).userId) {
                            setupDeleteMenu(model.leaveId)
                        }

                        // The execute bar shows when the current user has an entry with status
                        // WAIT, which ends the pass; otherwise the reply bar shows. An empty list
                        // leaves both bars hidden.
                        if (model.approveList.isNotEmpty()) {
                            for (approve in model.approveList) {
                                if (model.approveList.isNotEmpty()) {
                                    for (user in model.approveList) {
                                        if (user.userId == AuthManager.getUserInfo(mActivity as Context).userId && user.approveStatus == "WAIT") {
                                            ll_execute.visibility = View.VISIBLE
                                            ll_reply.visibility = View.GONE
                                            break
                                        } else {
                                            ll_execute.visibility = View.GONE
                                            ll_reply.visibility = View.VISIBLE
                                        }
                                    }
                                } else {
                                    ll_execute.visibility = View.GONE
                                    ll_reply.visibility = View.VISIBLE
                                }
                            }
                        }

                        // Reassigned on every load, replacing the previous listener, so the dialog
                        // always acts on the current leaveId.
                        fl_approve.setOnClickListener {
                            val b = ApproveBottomDialog()
                            b.setOnItemClickListener(object : ApproveBottomDialog.OnItemClickListener {
                                override fun onChangeApproval() {
                                    // Request code 1101 is the one onActivityResult checks; the
                                    // picker excludes the current user and allows a single choice.
                                    ContactActivity.Builder(mActivity)
                                            .showDepartment()
                                            .attachToNoneUsers(AuthManager.getUserInfo(mActivity as Context).userId)
                                            .mode(ContactActivity.Mode.Single)
                                            .startForResult(1101)
                                    b.dismiss()
                                }

                                override fun onAgreeApprove() {
                                    // The enum constant names PASS and REFUSED are sent as the
                                    // approveStatus string.
                                    approveLeave(ApproveEnum.PASS.name)
                                    b.dismiss()
                                }

                                override fun onDisagreeApprove() {
                                    approveLeave(ApproveEnum.REFUSED.name)
                                    b.dismiss()
                                }
                            })
                            b.show(supportFragmentManager, "approve")
                        }

                        // The reply button and the reply bar both open ReplyActivity with the same
                        // extras.
                        fl_reply.setOnClickListener(OnReplyClickListener())
                        ll_reply.setOnClickListener(OnReplyClickListener())

                        adapter?.setModel(model)

                        // When comments exist, loadComments' onFinish ends the progress dialog and
                        // refresh; otherwise they end here.
                        commentNum = model.commentNum
                        if (commentNum > 0) {
                            loadComments(true)
                        } else {
                            dismissProgressDialog()
                            refresh_layout.finishRefresh()
                        }
                    }
                })
    }

    // Deletes one comment, then announces the new count instead of reloading directly.
    private fun deleteComment(commentId: Long) {

        AppClient.apiStore.deleteLeaveComment(commentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any?>(this) {
                    override fun onResult(model: Any?) {
                        ToastUtils.showShort(mActivity as Context, "删除成功")

                        val replyEvent = ReplyEvent()
                        replyEvent.leaveId = leaveId
                        // For example, 3 comments become 2; the event carries that count, leaveId
                        // and position.
                        commentNum -= 1
                        replyEvent.commentNum = commentNum
                        replyEvent.position = position
                        // onReplySuccess in this class subscribes to ReplyEvent, so this post
                        // leads it to copy the count and reload page 1.
                        MainRxBus.get().post(replyEvent)
                    }
                })
    }

    // Adds a toolbar delete action shown only to the applicant; deletion needs confirmation in a
    // dialog.
    private fun setupDeleteMenu(leaveId: Int) {
        tb_work_detail.setMenuWithText(R.string.str_delete) {
            val dialog = SureOrCancelDialog.newInstance("确定删除？")
            dialog.setOnSureClickListener {
                AppClient.apiStore.deleteLeave(leaveId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : ApiCallback<Any> (this){
                            override fun onResult(model: Any?) {
                                Toast.makeText(this@LeaveDetailActivity, "删除成功", Toast.LENGTH_SHORT).show()
                                // The event carries the removed leave's id so subscribers can tell
                                // which entry is gone, and the screen then closes.
                                val workRefreshEvent = WorkRefreshEvent()
                                workRefreshEvent.leaveId = leaveId
                                MainRxBus.get().post(workRefreshEvent)
                                finish()
                            }
                        })
            }
            dialog.show(supportFragmentManager, "delete")
        }
    }

    // Requests one comment page; refresh restarts from page 1 and replaces the adapter's contents,
    // while load-more appends.
    private fun loadComments(refresh: Boolean) {
        if (refresh) {
            pageId = 1
        }
        queryParams["pageId"] = pageId
        AppClient.apiStore.findLeaveComments(queryParams)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<ResponseListData<ReplyBean>>(this) {
                    // Stops the progress dialog and both refresh-layout indicators, whichever one
                    // started this request.
                    override fun onFinish() {
                        dismissProgressDialog()
                        refresh_layout.finishRefresh()
                        refresh_layout.finishLoadMore()
                    }

                    override fun onResult(model: ResponseListData<ReplyBean>?) {
                        if (model == null) {
                            return
                        }
                        replies.clear()
                        replies.addAll(model.list)

                        // On load-more, an empty page shows a toast and returns before pageId
                        // advances, so the next attempt asks for the same page again.
                        if (refresh) {
                            adapter!!.clear()
                        } else if (model!!.list.isEmpty()) {
                            ToastUtils.showShort(mActivity as Context, "没有更多数据")
                            return
                        }

                        // The page is appended along with the server's total count.
                        adapter!!.addAll(replies, model!!.count)

                        // For example, after a refresh returns 10 replies, pageId becomes 2 and
                        // the next load-more asks for page 2.
                        if (!replies.isEmpty()) {
                            pageId++
                        }
                    }
                })
    }

    // Only events with a leave id of at least 0 trigger a reload; the count is taken from the
    // event rather than re-fetched.
    @Subscribe
    fun onReplySuccess(event: ReplyEvent) {
        if (event.leaveId > -1 && event.leaveId == leaveId) {
            commentNum = event.commentNum
            loadComments(true)
        }
    }

    // Passes leaveId, commentNum and position to ReplyActivity, which can post the ReplyEvent that
    // onReplySuccess handles.
    inner class OnReplyClickListener : View.OnClickListener {

        override fun onClick(v: View?) {
            val intent = Intent(mActivity as Context, ReplyActivity::class.java)
            intent.putExtra("leaveId", leaveId)
            intent.putExtra("commentNum", commentNum)
            intent.putExtra(POSITION,position)
            startActivity(intent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only the contact picker started with request code 1101 from the approve dialog.
        if (resultCode == RESULT_OK && requestCode == 1101) {
            val users = ContactActivity.parseUsers(data)

            // Only the first chosen user becomes the new approver, replacing the current user; an
            // empty selection sends nothing.
            if (users.isNotEmpty()) {
                val map = LinkedHashMap<String, Any>()
                map["leaveId"] = leaveId
                map["beforeUserId"] = AuthManager.getUserInfo(mActivity as Context).userId
                map["afterUserId"] = users[0].userId
                changeApproveUser(map)
            }
        }
    }

    // After the approver changes, the detail is reloaded so the execute bar no longer shows for
    // this user.
    private fun changeApproveUser(map: Map<String, Any>) {
        AppClient.apiStore.changeLeaveApproveUser(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any>(this) {
                    override fun onResult(model: Any?) {
                        loadLeaveDetail()
                        ToastUtils.showShort(mActivity as Context, "操作成功")
                    }
                })

    }


}

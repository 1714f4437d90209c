/*
 * Shows one loan's details, its approval actions and a paged list of comments. onCreate reads the
 * loan id and list position from the intent and wires the views in setupViews. It then calls
 * loadLoanDetail, which switches between the content, network-error and empty views and picks the
 * approve bar or the reply bar. When the loan has comments it also calls loadComments(true).
 * Delete, approve and transfer actions call the API, then reload the detail or post MainRxBus
 * events. The activity registers with that bus in onCreate and unregisters in onDestroy, so it
 * also receives its own ReplyEvent posts.
 */
package com.landanor.linkservice.ui.work.detail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Toast

import com.hwangjr.rxbus.annotation.Subscribe
import com.scwang.smartrefresh.header.MaterialHeader
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.pojo.http.ResponseListData
import com.landanor.linkservice.pojo.work.ApproveEnum
import com.landanor.linkservice.pojo.work.Loan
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
import com.landanor.linkservice.ui.work.detail.adapter.LoanDetailAdapter
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.view.ApproveBottomDialog
import com.landanor.linkservice.view.SureOrCancelDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_work_detail.*

/**
 * 贷款详情
 */
class LoanDetailActivity : KtBaseActivity() {

    // Nullable until setupViews creates it, which is why the network callbacks use ?. or !! on it.
    private var adapter: LoanDetailAdapter? = null
    // Stays -1 when the intent has no id; onCreate then shows the empty view and makes no request.
    private var loanId = -1
    private var position = -1
    // Set from each loaded loan, lowered by one on a comment delete, and replaced by an incoming
    // ReplyEvent.
    private var commentNum = -1
    // Next comment page to request; it is reset to 1 on refresh and advanced only after a
    // non-empty page.
    private var pageId = 1
    // onCreate sets pageSize 10 and loanId once; loadComments overwrites pageId before every
    // request.
    private val commentParams = mutableMapOf<String, Any>()
    // Holds only the most recently fetched page, because each response clears it before filling
    // it.
    private val replies: MutableList<ReplyBean> = mutableListOf()

    private fun setupViews() {
        val header = findViewById<MaterialHeader>(R.id.header)
        header.setColorSchemeColors(ContextCompat.getColor(mActivity, R.color.colorPrimary))
        refresh_layout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // Load-more asks for the page stored in pageId without resetting it.
                loadComments(false)
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Pull-to-refresh reloads the detail, and that reload fetches comments from page 1
                // again if the loan has any.
                loadLoanDetail()
            }
        })
        // Both error views act as retry buttons.
        data_null.setOnClickListener { loadLoanDetail() }
        net_error.setOnClickListener { loadLoanDetail() }
        // Content and both bottom bars stay hidden until a detail response decides which of them
        // to show.
        refresh_layout.visibility = View.GONE
        ll_execute.visibility = View.GONE
        ll_reply.visibility = View.GONE
        adapter = LoanDetailAdapter(mActivity)
        adapter?.setOnLoanDetailClickListener { commentId: Long ->
            deleteComment(commentId)
        }
        val manager = ChildFocusLessLayoutManager(mActivity)
        content_view.layoutManager = manager
        content_view.adapter = adapter
    }

    /**
     * 删除
     */
    private fun showDeleteDialog(loanId: Int) {
        // loadLoanDetail calls this only when the signed-in user owns the loan, so only the owner
        // sees the delete menu.
        tb_work_detail.setMenuWithText(R.string.str_delete) {
            val dialog: SureOrCancelDialog = SureOrCancelDialog.newInstance("确定删除？")
            dialog.setOnSureClickListener {
                // On success it posts a WorkRefreshEvent carrying the deleted id, then closes this
                // screen.
                AppClient.apiStore.deleteLoan(loanId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : ApiCallback<Any>(this@LoanDetailActivity) {
                            override fun onResult(model: Any?) {
                                Toast.makeText(this@LoanDetailActivity, "删除成功", Toast.LENGTH_SHORT).show()
                                val event = WorkRefreshEvent()
                                event.loanId = loanId
                                MainRxBus.get().post(event)
                                finish()
                            }
                        })
            }
            dialog.show(supportFragmentManager, "delete")
        }
    }

    /**
     * 删除回复
     */
    private fun deleteComment(commentId: Long) {
        // The adapter is not edited here. The success path posts a ReplyEvent that this activity
        // also receives in onReplySuccess, which reloads the comments from page 1.
        AppClient.apiStore.deleteLoanComment(commentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any>(this@LoanDetailActivity) {
                    override fun onResult(model: Any?) {
                        ToastUtils.showShort(mActivity, "删除成功")
                        val event = ReplyEvent()
                        event.loanId = this@LoanDetailActivity.loanId
                        // The pre-decrement stores the new count before posting, so 5 comments
                        // become 4 both here and in the event.
                        event.commentNum = --commentNum
                        event.position = this@LoanDetailActivity.position
                        MainRxBus.get().post(event)
                    }
                })
    }

    /**
     * 审批
     */
    private fun approveLoan(status: String) {
        // status is an ApproveEnum name, PASS or REFUSED, sent together with the current user and
        // the loan id.
        val map = mutableMapOf<String, Any>()
        map["userId"] = AuthManager.getUserInfo(mActivity).userId
        map["loanId"] = loanId
        map["approveStatus"] = status
        AppClient.apiStore.approveLoan(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any>(this@LoanDetailActivity) {
                    override fun onResult(model: Any?) {
                        // Reloading the detail lets the approve bar and approval list reflect the
                        // new status.
                        loadLoanDetail()
                        ToastUtils.showShort(mActivity, "操作成功")
                    }
                })
    }

    /**
     * 转审批
     */
    private fun changeApproveUser(map: Map<String, Any>) {
        // The map is built in onActivityResult with loanId, beforeUserId and afterUserId.
        AppClient.apiStore.changeLoanApproveUser(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any>(this@LoanDetailActivity) {
                    override fun onResult(model: Any?) {
                        loadLoanDetail()
                        ToastUtils.showShort(mActivity, "操作成功")
                    }
                })
    }

    /**
     * 加载回复数据
     */
    private fun loadComments(refresh: Boolean) {
        if (refresh) {
            pageId = 1
        }
        // The map is shared, so the page number must be written before each request.
        commentParams["pageId"] = pageId
        AppClient.apiStore.findLoanComments(commentParams)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<ResponseListData<ReplyBean>>(this@LoanDetailActivity) {

                    // Runs for both refresh and load-more, so it stops both animations. It also
                    // closes the progress dialog that onCreate opened.
                    override fun onFinish() {
                        dismissProgressDialog()
                        refresh_layout.finishRefresh()
                        refresh_layout.finishLoadMore()
                    }

                    override fun onResult(model: ResponseListData<ReplyBean>?) {
                        // A null body changes nothing, and pageId stays the same.
                        if (model == null) {
                            return
                        }
                        replies.clear()
                        replies.addAll(model.list)
                        if (refresh) {
                            // A refresh clears the adapter before adding page 1.
                            adapter!!.clear()
                        } else {
                            // A load-more that returns an empty page shows a toast and returns
                            // before pageId advances, so the next load-more asks for the same
                            // page.
                            if (model!!.list.isEmpty()) {
                                ToastUtils.showShort(mActivity, "没有更多数据")
                                return
                            }
                        }
                        // The adapter receives this page plus the server's total count.
                        adapter!!.addAll(replies, model!!.count)
                        // For example, page 1 returning 10 items moves pageId to 2, and the next
                        // load-more then requests page 2.
                        if (replies.isNotEmpty()) {
                            pageId++
                        }
                    }
                })
    }

    /**
     * 加载详情
     */
    private fun loadLoanDetail() {
        AppClient.apiStore.findOneLoan(loanId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<Loan>(this@LoanDetailActivity) {
                    // On failure only the network-error view is left visible, and the refresh
                    // animation stops.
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

                    override fun onResult(model: Loan?) {
                        // A null loan is treated as "no data" rather than as an error.
                        if (model == null){
                            refresh_layout.visibility = View.GONE
                            net_error.visibility = View.GONE
                            ll_reply.visibility = View.GONE
                            ll_execute.visibility = View.GONE
                            data_null.visibility = View.VISIBLE
                            dismissProgressDialog()
                            refresh_layout.finishRefresh()
                        }else {
                            refresh_layout.visibility = View.VISIBLE
                            net_error.visibility = View.GONE
                            data_null.visibility = View.GONE
                            if (model.userId == AuthManager.getUserInfo(mActivity).userId) {
                                showDeleteDialog(model.loanId)
                            }
                            if (model.approveList.isNotEmpty()) {
                                // The approve bar wins as soon as the current user has a WAIT
                                // entry. Each non-matching entry sets the reply bar, so that is
                                // the result when no match exists. For [A:PASS, me:WAIT], the
                                // first entry sets reply, the second sets execute and the loop
                                // breaks.
                                for (approve in model.approveList) {
                                    if (approve.userId == AuthManager.getUserInfo(mActivity).userId
                                            && approve.approveStatus == "WAIT") {
                                        ll_execute.visibility = View.VISIBLE
                                        ll_reply.visibility = View.GONE
                                        break
                                    } else {
                                        ll_execute.visibility = View.GONE
                                        ll_reply.visibility = View.VISIBLE
                                    }
                                }
                            } else {
                                // A loan with no approvers always shows the reply bar.
                                ll_execute.visibility = View.GONE
                                ll_reply.visibility = View.VISIBLE
                            }

                            // This listener is set again on every detail load and replaces the
                            // previous one.
                            fl_approve.setOnClickListener {
                                val approveDialog = ApproveBottomDialog()
                                approveDialog.setOnItemClickListener(object : ApproveBottomDialog.OnItemClickListener{
                                    override fun onAgreeApprove() {
                                        approveLoan(ApproveEnum.PASS.name)
                                        approveDialog.dismiss()
                                    }

                                    override fun onChangeApproval() {
                                        // Opens a single-choice contact picker that passes the
                                        // current user to attachToNoneUsers. Request code 1101 is
                                        // matched in onActivityResult.
                                        ContactActivity.Builder(mActivity)
                                                .showDepartment()
                                                .attachToNoneUsers(AuthManager.getUserInfo(mActivity).userId)
                                                .mode(ContactActivity.Mode.Single)
                                                .startForResult(1101)
                                        approveDialog.dismiss()
                                    }

                                    override fun onDisagreeApprove() {
                                        approveLoan(ApproveEnum.REFUSED.name)
                                        approveDialog.dismiss()
                                    }
                                })
                                approveDialog.show(supportFragmentManager,"approve")
                            }

                            // Both reply entry points open ReplyActivity through the same listener
                            // type.
                            fl_reply.setOnClickListener(OnReplyClickListener())
                            ll_reply.setOnClickListener(OnReplyClickListener())

                            adapter?.setModel(model)
                            commentNum = model.commentNum
                            // When there are comments, loadComments' onFinish closes the progress
                            // dialog and refresh animation. Otherwise they are closed here.
                            if (commentNum > 0) {
                                loadComments(true)
                            } else {
                                dismissProgressDialog()
                                refresh_layout.finishRefresh()
                            }
                        }
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for request 1101, the transfer picker, is handled.
        if (resultCode == Activity.RESULT_OK && requestCode == 1101) {
            val users: List<User> = ContactActivity.parseUsers(data)
            if (users.isNotEmpty()) {
                val map = mutableMapOf<String, Any>()
                map["loanId"] = loanId
                map["beforeUserId"] = AuthManager.getUserInfo(mActivity).userId
                // Only the first picked user becomes the new approver, and the current user is
                // sent as the previous one.
                map["afterUserId"] = users[0].userId
                changeApproveUser(map)
            }
        }
    }

    // Any AttentionEvent triggers a reload, whatever loan it concerns.
    @Subscribe
    fun onAttentionChange(event: AttentionEvent) {
        loadLoanDetail()
    }

    // setContentView must run before the synthetic view references are used. setupViews must
    // create the adapter, and commentParams must be filled, before the first load.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_work_detail)
        MainRxBus.get().register(this)
        tb_work_detail.setTitle(R.string.str_loan_detail)
        // Missing extras fall back to -1. For the id this means the empty view; for position, -1
        // is what gets forwarded.
        loanId = intent.getIntExtra(LOAN_ID, -1)
        position = intent.getIntExtra(POSITION, -1)
        setupViews()
        commentParams["pageSize"] = 10
        commentParams["loanId"] = loanId
        if (loanId > -1) {
            showProgressDialog()
            loadLoanDetail()
        } else {
            refresh_layout.visibility = View.GONE
            ll_execute.visibility = View.GONE
            ll_reply.visibility = View.GONE
            data_null.visibility = View.VISIBLE
            net_error.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops bus events from reaching a destroyed activity.
        MainRxBus.get().unregister(this)
    }

    // Events with id -1 or another loan's id are ignored. A match adopts the event's count and
    // reloads comments from page 1.
    @Subscribe
    fun onReplySuccess(event: ReplyEvent) {
        if (event.loanId > -1 && event.loanId == loanId) {
            commentNum = event.commentNum
            loadComments(true)
        }
    }

    inner class OnReplyClickListener : View.OnClickListener {
        /**
         * loanId, commentNum and position are read at click time, so ReplyActivity gets the latest
         * count.
         */
        override fun onClick(v: View?) {
            val intent = Intent(mActivity,ReplyActivity::class.java)
            intent.putExtra("loanId",loanId)
            intent.putExtra("commentNum",commentNum)
            intent.putExtra("position",position)
            startActivity(intent)
        }
    }

    companion object {

        const val LOAN_ID = "loanId"
        const val POSITION = "position"

        /**
         * This overload leaves POSITION unset, so the activity uses -1 for it.
         */
        fun start(context: Context, loanId: Int) {
            context.startActivity(Intent(context, LoanDetailActivity::class.java).putExtra(LOAN_ID, loanId))
        }

        fun start(context: Context, loanId: Int, position: Int) {
            context.startActivity(Intent(context, LoanDetailActivity::class.java)
                    .putExtra(LOAN_ID, loanId).putExtra(POSITION, position))
        }
    }
}

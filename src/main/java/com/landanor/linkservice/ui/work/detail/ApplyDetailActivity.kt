/*
 * Shows one apply record with its approval chain and paged comments. From here the user can delete
 * their own apply, approve, refuse or reassign it when they are a waiting approver, delete
 * comments, or open the reply screen. onCreate reads the id, then loadApplyDetail fetches the
 * record, sets which bottom bar is visible, binds the adapter and, when there are comments, calls
 * loadComments(true), which pages through the shared params map and pageId. Approving or
 * reassigning reloads the detail. Deleting a comment posts a ReplyEvent on MainRxBus, which
 * onReplySuccess also handles, so the list reloads through the bus that is registered in onCreate
 * and unregistered in onDestroy.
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
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.http.ResponseListData
import com.landanor.linkservice.pojo.work.Apply
import com.landanor.linkservice.pojo.work.ApproveEnum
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
import com.landanor.linkservice.ui.work.detail.adapter.ApplyDetailAdapter
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.view.ApproveBottomDialog
import com.landanor.linkservice.view.SureOrCancelDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_work_detail.*

class ApplyDetailActivity : KtBaseActivity() {

    // Created in initViews; the comment callbacks dereference it with !!, so it must exist before
    // any comment response arrives.
    private var adapter: ApplyDetailAdapter? = null
    // -1 means no id was passed; onCreate then shows only the empty view and sends no request.
    private var applyId = -1
    // Only forwarded to ReplyActivity and in ReplyEvent; it stays -1 when the screen was opened
    // with the two-argument start.
    private var position = -1
    // Taken from the detail response, lowered on comment deletion and replaced by ReplyEvent
    // values; for example, 5 becomes 4 after one deletion.
    private var commentNum = -1
    // Next page to request: reset to 1 on a reset load and raised after each non-empty page.
    private var pageId = 1

    // Shared query map: pageSize and applyId are set once in onCreate, and loadComments only
    // rewrites pageId before each request.
    private val params = mutableMapOf<String, Any>()

    // Holds only the latest page, since it is cleared on every response before being passed to the
    // adapter.
    private val replies = arrayListOf<ReplyBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_work_detail)
        // Registering here lets onReplySuccess and onAttentionChange receive events until
        // onDestroy unregisters.
        MainRxBus.get().register(this)

        tb_work_detail.setTitle(R.string.str_apply_detail)

        applyId = intent.getIntExtra(APPLY_ID, -1)
        position = intent.getIntExtra(POSITION, -1)

        initViews()
        // Set after initViews, which is harmless because no comment request can start before
        // loadApplyDetail returns a record.
        params["pageSize"] = 10
        params["applyId"] = applyId
        // A valid id shows the progress dialog, which is dismissed by whichever path ends the
        // load; otherwise the empty state is shown directly.
        if (applyId > -1) {
            showProgressDialog()
            loadApplyDetail()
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
        MainRxBus.get().unregister(this)
    }

    companion object {

        const val APPLY_ID = "applyId"
        const val POSITION = "position"

        /**
         * Leaves POSITION out, so the activity reads -1 for it.
         */
        fun start(context: Context, applyId: Int) {
            context.startActivity(
                Intent(context, ApplyDetailActivity::class.java)
                    .putExtra(APPLY_ID, applyId)
            )
        }

        fun start(context: Context, applyId: Int, position: Int) {
            context.startActivity(
                Intent(context, ApplyDetailActivity::class.java)
                    .putExtra(APPLY_ID, applyId)
                    .putExtra(POSITION, position)
            )
        }
    }

    // Pull-to-refresh reloads the whole detail, which reloads the comments when there are any.
    // Load-more appends the next comment page. Tapping the empty or error view retries the detail
    // load. All content panels start hidden until a record arrives.
    private fun initViews() {
        header.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimary))
        refresh_layout.setEnableOverScrollBounce(true)
        refresh_layout.setEnableOverScrollDrag(false)
        refresh_layout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                loadComments(false)
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                loadApplyDetail()
            }
        })

        data_null.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                loadApplyDetail()
            }
        })

        net_error.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                loadApplyDetail()
            }
        })

        refresh_layout.visibility = View.GONE
        ll_execute.visibility = View.GONE
        ll_reply.visibility = View.GONE

        adapter = ApplyDetailAdapter(this)
        // A comment's delete action in the adapter hands its id to deleteComment.
        adapter?.setOnApplyDetailClickListener { commentId ->
            deleteComment(commentId)
        }
        val layoutManager = ChildFocusLessLayoutManager(this)
        content_view.layoutManager = layoutManager
        content_view.adapter = adapter

    }

    /**
     * 标题栏添加删除申请的菜单
     */

    private fun deleteApply(applyId:Int){

        // Only installs the menu; nothing is deleted until the confirm dialog's sure button is
        // pressed.
        tb_work_detail.setMenuWithText(R.string.str_delete) {
            val sureOrCancelDialog = SureOrCancelDialog.newInstance("确定删除？")
            sureOrCancelDialog.setOnSureClickListener {
                AppClient.apiStore
                    .deleteApply(applyId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        object : ApiCallback<Any?>(this@ApplyDetailActivity){
                            override fun onResult(model: Any?) {
                                Toast.makeText(this@ApplyDetailActivity, "删除成功", Toast.LENGTH_SHORT).show()
                                // Other subscribers get the deleted id; the screen then closes
                                // because its record is gone.
                                MainRxBus.get().post(
                                    WorkRefreshEvent().apply {
                                        this.applyId = applyId
                                    }
                                )
                                finish()
                            }

                        })
            }
            sureOrCancelDialog.show(supportFragmentManager, "delete")
        }
    }
    // The adapter is not edited directly; the list reloads when this activity receives its own
    // ReplyEvent in onReplySuccess.
    private fun deleteComment(commentId: Long) {
        AppClient.apiStore
            .deleteApplyComment(commentId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                object : ApiCallback<Any?>(this) {
                    override fun onResult(model: Any?) {
                        ToastUtils.showShort(this@ApplyDetailActivity,"删除成功")
                        MainRxBus.get().post(
                            ReplyEvent().apply {
                                this.applyId = this@ApplyDetailActivity.applyId
                                // Prefix decrement, so the stored count and the posted count are
                                // the same lowered value.
                                this.commentNum = --this@ApplyDetailActivity.commentNum
                                this.position = this@ApplyDetailActivity.position
                            }
                        )

                    }

                }
            )
    }
    // approveStatus is an ApproveEnum name (PASS or REFUSED) sent with the current user's id; on
    // success the detail reload makes the bottom bar reflect the new status.
    private fun approveApply(approveStatus: String) {
        val params = mutableMapOf<String, Any>().apply {
            put("userId", AuthManager.getUserInfo(this@ApplyDetailActivity).userId)
            put("applyId", applyId)
            put("approveStatus", approveStatus)
        }
        AppClient.apiStore
            .approveApply(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<Any?>(this) {
                override fun onResult(model: Any?) {
                    loadApplyDetail()
                    ToastUtils.showShort(this@ApplyDetailActivity,"操作成功")

                }
            })
    }

    // The map comes from onActivityResult and holds applyId, beforeUserId and afterUserId.
    private fun changeApproveUser(map: Map<String, Any>) {
        AppClient.apiStore
            .changeApplyApproveUser(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<Any?>(this@ApplyDetailActivity) {
                override fun onResult(model: Any?) {
                    loadApplyDetail()
                    ToastUtils.showShort(this@ApplyDetailActivity,"操作成功")
                }
            })
    }

    // Passes applyId, commentNum and position to the reply screen, the same values that ReplyEvent
    // carries back.
    inner class OnReplyClickListener : View.OnClickListener {

        override fun onClick(v: View?) {
            startActivity(Intent(this@ApplyDetailActivity, ReplyActivity::class.java).apply {
                putExtra("applyId", applyId)
                putExtra("commentNum", commentNum)
                putExtra("position", position)
            })
        }
    }

    // reset=true starts at page 1 and clears the adapter; reset=false appends. For example, a
    // reset load of page 1 moves pageId to 2, load-more then requests page 2, and an empty page
    // shows a toast and leaves pageId unchanged.
    private fun loadComments(reset: Boolean) {
        if (reset) {
            pageId = 1
        }
        params["pageId"] = pageId
        AppClient.apiStore
            .findApplyComments(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SilenceApiCallback<ResponseListData<ReplyBean>>(this) {
                override fun onResult(model: ResponseListData<ReplyBean>?) {
                    // A null page leaves the list unchanged; onFinish still stops the spinners.
                    if (model == null) return
                    replies.clear()
                    replies.addAll(model.list)
                    if (reset) {
                        adapter!!.clear()
                    } else if (model!!.list.isEmpty()) {
                        ToastUtils.showShort(this@ApplyDetailActivity,"没有更多数据")
                        return
                    }
                    // The adapter receives just this page plus the server's total count.
                    adapter!!.addAll(replies, model!!.count)
                    // On a reset with no comments pageId stays 1, so the next request asks for
                    // page 1 again.
                    if (replies.isNotEmpty()) {
                        pageId++
                    }
                }

                // Runs after the request ends, so both refresh and load-more animations stop
                // whichever action started it.
                override fun onFinish() {
                    dismissProgressDialog()
                    refresh_layout.finishRefresh()
                    refresh_layout.finishLoadMore()
                }
            })
    }

    private fun loadApplyDetail() {
        AppClient.apiStore
            .findOneApply(applyId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SilenceApiCallback<Apply>(this) {
                override fun onResult(model: Apply?) {
                    // No record means the empty state, and the spinners are stopped here because
                    // no comment request follows.
                    if (model == null) {
                        refresh_layout.visibility = View.GONE
                        ll_execute.visibility = View.GONE
                        ll_reply.visibility = View.GONE

                        data_null.visibility = View.VISIBLE
                        net_error.visibility = View.GONE
                        dismissProgressDialog()
                        refresh_layout.finishRefresh()
                        return
                    }

                    refresh_layout.visibility = View.VISIBLE
                    data_null.visibility = View.GONE
                    net_error.visibility = View.GONE
                    // Only the creator gets the delete menu; it is reinstalled on every reload.
                    if (model.userId==AuthManager.getUserInfo(this@ApplyDetailActivity).userId){
                        deleteApply(model.applyId)
                    }



                    // Ends with the approve bar if any entry matches the user in WAIT, thanks to
                    // the break; otherwise the last iteration leaves the reply bar shown.
                    val approveList = model.approveList
                    if (approveList.isNotEmpty()) {
                        for (approve in approveList) {
                            //如待审列表中有用户为当前用户同时当前状态为待审状态则显示审批按钮
                            if (approve.userId == AuthManager.getUserInfo(this@ApplyDetailActivity).userId&&approve.approveStatus=="WAIT") {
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


                    // Reassigned on every reload; each tap builds a fresh bottom dialog.
                    fl_approve.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            ApproveBottomDialog().let { approveDialog ->
                                approveDialog.setOnItemClickListener(object :
                                    ApproveBottomDialog.OnItemClickListener {
                                    override fun onAgreeApprove() {
                                        approveApply(ApproveEnum.PASS.name)
                                        approveDialog.dismiss()
                                    }

                                    override fun onDisagreeApprove() {
                                        approveApply(ApproveEnum.REFUSED.name)
                                        approveDialog.dismiss()
                                    }

                                    // Opens a single-choice contact picker that excludes the
                                    // current user; its result comes back to onActivityResult
                                    // under request code 1101.
                                    override fun onChangeApproval() {
                                        ContactActivity.Builder(this@ApplyDetailActivity)
                                            .showDepartment()
                                            .attachToNoneUsers(
                                                AuthManager.getUserInfo(this@ApplyDetailActivity).userId
                                            )
                                            .mode(ContactActivity.Mode.Single)
                                            .startForResult(1101)
                                        approveDialog.dismiss()
                                    }

                                })
                                approveDialog.show(supportFragmentManager, "approve")
                            }
                        }
                    })

                    fl_reply.setOnClickListener(OnReplyClickListener())
                    ll_reply.setOnClickListener(OnReplyClickListener())

                    adapter?.setModel(model)
                    commentNum = model.commentNum
                    // With no comments, no comment request will call onFinish, so the spinners are
                    // stopped here.
                    if (commentNum > 0) {
                        loadComments(true)
                    } else {
                        dismissProgressDialog()
                        refresh_layout.finishRefresh()
                    }
                }

                // Failures show the network error view, whose tap retries the load.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    dismissProgressDialog()
                    refresh_layout.finishRefresh()

                    refresh_layout.visibility = View.GONE
                    ll_execute.visibility = View.GONE
                    ll_reply.visibility = View.GONE

                    data_null.visibility = View.GONE
                    net_error.visibility = View.VISIBLE
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the first picked user is used, and the current user is sent as the approver being
        // replaced.
        if (resultCode == Activity.RESULT_OK && requestCode == 1101) {
            val users = ContactActivity.parseUsers(data)
            if (users.isNotEmpty()) {
                changeApproveUser(mutableMapOf<String, Any>().apply {
                    this["applyId"] = applyId
                    this["beforeUserId"] = AuthManager.getUserInfo(this@ApplyDetailActivity).userId
                    this["afterUserId"] = users[0].userId
                })
            }
        }
    }

    @Subscribe
    fun onReplySuccess(event: ReplyEvent) {
        // Ignores events for other applies; a matching event adopts its count and reloads comments
        // from page 1.
        if (event.applyId > -1 && event.applyId == applyId) {
            commentNum = event.commentNum
            loadComments(true)
        }
    }

    // Reloads the detail for every AttentionEvent, without checking which apply it concerns.
    @Subscribe
    fun onAttentionChange(event: AttentionEvent) {
        loadApplyDetail()
    }
}

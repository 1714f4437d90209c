/*
 * Shows one fieldwork record and its paged comments for the id passed in the launching intent.
 * onCreate registers on the bus, builds the views and calls loadFieldwork, which fills the
 * adapter, offers delete to the record's owner and then calls loadComments when the record has
 * comments. loadComments pages through comments with the shared queryParams map, and it rewrites
 * pageId in that map before every request. A comment deletion or a reply posts a ReplyEvent, which
 * resets commentNum and reloads page one, while an attention change reloads the whole record. Each
 * result branch switches the visibility of the content, empty, error, reply and execute panels.
 */
package com.landanor.linkservice.ui.work.detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import com.hwangjr.rxbus.annotation.Subscribe
import com.scwang.smartrefresh.header.MaterialHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.Fieldwork
import com.landanor.linkservice.pojo.http.ResponseListData
import com.landanor.linkservice.pojo.work.ReplyBean
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.AttentionEvent
import com.landanor.linkservice.rxbus.event.ReplyEvent
import com.landanor.linkservice.rxbus.event.WorkRefreshEvent
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.work.ReplyActivity
import com.landanor.linkservice.ui.work.detail.adapter.FieldworkDetailAdapter
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.view.SureOrCancelDialog
import com.landanor.linkservice.view.TitleBar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class FieldworkDetailActivity : KtBaseActivity() {

    /**
     * Id from the intent. -1 means none was given, and onCreate then shows only the empty panel
     * and sends no request.
     */
    private var fieldworkId: Int = -1
    /**
     * List position from the caller. It is only forwarded in ReplyEvent and to ReplyActivity, and
     * it is -1 when absent.
     */
    private var position: Int = -1
    /**
     * Comment total. It is first taken from the loaded record, then lowered by deletions and
     * replaced by the count in each ReplyEvent.
     */
    private var commentNum: Int = -1
    /**
     * Next comment page to request, counting from 1. A clearing load resets it to 1, and it
     * advances after a page that returned rows.
     */
    private var pageId: Int = 1
    private var adapter: FieldworkDetailAdapter? = null
    /**
     * Request body for comment queries. onCreate sets pageSize and fieldworkId once, and
     * loadComments sets pageId on each call.
     */
    private val queryParams: MutableMap<String, Any> = mutableMapOf()
    /**
     * Holds only the rows of the latest non-null comment response, because each such result clears
     * it first.
     */
    private val replies: MutableList<ReplyBean> = mutableListOf()

    /**
     * Any AttentionEvent reloads the record, whatever its contents.
     */
    @Subscribe
    fun onAttentionChange(event: AttentionEvent) {
        loadFieldwork()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_work_detail)
        // Registering before loading lets events posted while this screen lives reach its
        // @Subscribe methods. onDestroy pairs this with unregister.
        MainRxBus.get().register(this)
        findViewById<TitleBar>(R.id.tb_work_detail)
                .setTitle(R.string.str_fieldwork_detail)
        fieldworkId = intent.getIntExtra("fieldworkId", -1)
        position = intent.getIntExtra(POSITION, -1)
        initViews()
        // Each comment request asks for 10 rows.
        queryParams["pageSize"] = 10
        queryParams["fieldworkId"] = fieldworkId
        // With a valid id, the progress dialog stays up until a callback in loadFieldwork or
        // loadComments dismisses it.
        if (fieldworkId > -1) {
            showProgressDialog()
            loadFieldwork()
        } else {
            // With no id, only the empty panel shows. Tapping it still calls loadFieldwork with
            // -1.
            findViewById<SmartRefreshLayout>(R.id.refresh_layout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_execute).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_reply).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.data_null).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.net_error).visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        MainRxBus.get().unregister(this);
    }

    /**
     * Wires the refresh, load-more and retry taps, hides the content panels until a record
     * arrives, and attaches the adapter. The adapter's delete clicks pass a comment id to
     * deleteComment.
     */
    private fun initViews() {
        findViewById<MaterialHeader>(R.id.header).setColorSchemeColors(resources.getColor(R.color.colorPrimary))
        // Pull-to-refresh reloads the record, which in turn reloads comments from page one.
        // Load-more fetches the next page without clearing.
        findViewById<SmartRefreshLayout>(R.id.refresh_layout).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                loadComments(false)
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                loadFieldwork()
            }
        })
        findViewById<ConstraintLayout>(R.id.data_null).setOnClickListener {
            loadFieldwork()
        }
        findViewById<ConstraintLayout>(R.id.net_error).setOnClickListener {
            loadFieldwork()
        }
        findViewById<SmartRefreshLayout>(R.id.refresh_layout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_execute).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_reply).visibility = View.GONE
        adapter = FieldworkDetailAdapter(mActivity)
                .apply {
                    setOnFieldworkDetailClickListener {
                        deleteComment(it)
                    }
                }
        // This layout manager turns down child rectangle requests, so focus inside a row does not
        // scroll the list.
        val manager = ChildFocusLessLayoutManager(mActivity)
        findViewById<RecyclerView>(R.id.content_view).layoutManager = manager
        findViewById<RecyclerView>(R.id.content_view).adapter = adapter
    }

    /**
     * Adds a title bar delete action for the given record. loadFieldwork calls it only when the
     * record belongs to the logged-in user.
     */
    private fun setupDeleteMenu(fieldworkId: Int) {
        findViewById<TitleBar>(R.id.tb_work_detail).setMenuWithText(R.string.str_delete) {
            SureOrCancelDialog.newInstance("确定删除？").apply {
                setOnSureClickListener {
                    AppClient.apiStore
                            .deleteFieldwork(fieldworkId)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : ApiCallback<Any?>(this@FieldworkDetailActivity) {
                                override fun onResult(model: Any?) {
                                    Toast.makeText(this@FieldworkDetailActivity, "删除成功", Toast.LENGTH_SHORT)
                                            .show()
                                    // Other screens receive the removed record's id through
                                    // WorkRefreshEvent before this screen closes.
                                    MainRxBus.get().post(WorkRefreshEvent().apply { this.fieldworkId = fieldworkId })
                                    this@FieldworkDetailActivity.finish()
                                }
                            })
                }
            }.show(supportFragmentManager, "delete")
        }
    }

    /**
     * Deletes one comment on the server. On success it posts a ReplyEvent carrying a count lowered
     * by one.
     */
    private fun deleteComment(commentId: Long) {
        AppClient.apiStore
                .deleteFieldworkComment(commentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any>(this@FieldworkDetailActivity) {
                    override fun onResult(model: Any?) {
                        ToastUtils.showShort(mActivity, "删除成功")
                        val event = ReplyEvent().apply {
                            this.fieldworkId = this@FieldworkDetailActivity.fieldworkId
                            // The activity's own commentNum is decremented before it is copied
                            // into the event. For example, 5 becomes 4 in both places.
                            this@FieldworkDetailActivity.commentNum -= 1
                            this.commentNum = this@FieldworkDetailActivity.commentNum
                            this.position = this@FieldworkDetailActivity.position
                        }
                        // This activity is registered on the same bus, so onReplySuccess receives
                        // this event too and reloads the first comment page.
                        MainRxBus.get().post(event)
                    }
                })
    }

    @Subscribe
    fun onReplySuccess(event: ReplyEvent) {
        // Events with fieldworkId -1 or for another record are skipped. An event for this record
        // replaces commentNum with the event's count and reloads comments from page one.
        if (event.fieldworkId > -1 && event.fieldworkId == fieldworkId) {
            commentNum = event.commentNum
            loadComments(true)
        }
    }

    /**
     * When clear is true, loading starts from page 1 and replaces the adapter contents. When clear
     * is false, it requests pageId and appends the rows.
     */
    private fun loadComments(clear: Boolean) {
        if (clear) {
            pageId = 1
        }
        // pageId is written into the shared map before every call, so each request carries the
        // current page.
        queryParams["pageId"] = pageId
        AppClient.apiStore
                .findFieldworkComments(queryParams)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<ResponseListData<ReplyBean>>(this@FieldworkDetailActivity) {
                    // Runs after both success and failure, closing the progress dialog and both
                    // refresh indicators.
                    override fun onFinish() {
                        dismissProgressDialog()
                        findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishRefresh()
                        findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishLoadMore()
                    }

                    override fun onResult(model: ResponseListData<ReplyBean>?) {
                        if (model == null) {
                            return
                        }
                        replies.clear()
                        replies.addAll(model.list)
                        // A clearing load empties the adapter first. During load-more, an empty
                        // page stops here with a toast and leaves pageId unchanged.
                        if (clear) {
                            adapter!!.clear()
                        } else if (model!!.list.isEmpty()) {
                            ToastUtils.showShort(mActivity, "没有更多数据")
                            return
                        }
                        // Adds this response's rows and passes along the server's total count.
                        adapter!!.addAll(replies, model!!.count)
                        // pageId advances only when rows came back. For example, page 2 with 10
                        // rows moves it to 3.
                        if (!replies.isEmpty()) {
                            pageId++
                        }
                    }
                })
    }

    /**
     * Fetches the record by id. The result decides which panel is visible and whether comments are
     * requested.
     */
    private fun loadFieldwork() {
        AppClient.apiStore
                .findOneFieldwork(fieldworkId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<Fieldwork>(this@FieldworkDetailActivity) {
                    // On failure only the error panel stays visible, and tapping it retries.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        dismissProgressDialog()
                        findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishRefresh()
                        findViewById<SmartRefreshLayout>(R.id.refresh_layout).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.net_error).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.ll_reply).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.ll_execute).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.data_null).visibility = View.GONE
                    }

                    override fun onResult(model: Fieldwork?) {
                        // A null record means nothing was found, so the empty panel is shown.
                        if (model == null) {
                            findViewById<SmartRefreshLayout>(R.id.refresh_layout).visibility = View.GONE
                            findViewById<ConstraintLayout>(R.id.net_error).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.ll_reply).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.ll_execute).visibility = View.GONE
                            findViewById<ConstraintLayout>(R.id.data_null).visibility = View.VISIBLE
                            dismissProgressDialog()
                            findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishRefresh()
                        } else {
                            // Delete is offered only when the record's userId equals the logged-in
                            // user's userId.
                            if (model!!.userId == AuthManager.getUserInfo(mActivity).userId) {
                                setupDeleteMenu(model!!.fieldworkId)
                            }
                            findViewById<SmartRefreshLayout>(R.id.refresh_layout).visibility = View.VISIBLE
                            findViewById<ConstraintLayout>(R.id.net_error).visibility = View.GONE
                            findViewById<ConstraintLayout>(R.id.data_null).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.ll_execute).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.ll_reply).visibility = View.VISIBLE
                            // A new listener is set on every load. It reads fieldworkId,
                            // commentNum and position when tapped, so ReplyActivity always gets
                            // the current values.
                            findViewById<LinearLayout>(R.id.ll_reply).setOnClickListener(OnReplyClickListener())
                            if (adapter != null) {
                                adapter!!.setModel(model!!)
                            }
                            commentNum = model!!.commentNum
                            // With no comments, loadComments is skipped, and loadComments normally
                            // closes the dialog and the refresh indicator. So both are closed
                            // here.
                            if (commentNum > 0) {
                                loadComments(true)
                            } else {
                                dismissProgressDialog()
                                findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishRefresh()
                            }
                        }
                    }
                })
    }

    /**
     * Opens ReplyActivity with the record id, the current comment count and the list position as
     * extras.
     */
    inner class OnReplyClickListener : View.OnClickListener {

        override fun onClick(v: View?) {
            val intent = Intent(mActivity, ReplyActivity::class.java)
            intent.putExtra("fieldworkId", fieldworkId)
            intent.putExtra("commentNum", commentNum)
            intent.putExtra(POSITION, position)
            startActivity(intent)
        }
    }

    companion object {
        /**
         * Extra key for the list position, shared by the start helpers, onCreate and the reply
         * listener.
         */
        const val POSITION = "position"

        /**
         * Starts without a position extra, so position stays -1 in the new activity.
         */
        fun start(context: Context, fieldworkId: Int) {
            context.startActivity(Intent(context, FieldworkDetailActivity::class.java)
                    .putExtra("fieldworkId", fieldworkId))
        }

        fun start(context: Context, fieldworkId: Int, position: Int) {
            context.startActivity(Intent(context, FieldworkDetailActivity::class.java)
                    .putExtra("fieldworkId", fieldworkId)
                    .putExtra(POSITION, position))
        }
    }
}

/*
 * Shows one journal entry with its paged comments and lets the user reply, delete their own entry,
 * or delete a comment. onCreate reads the journal id from the Intent, builds the views, and calls
 * loadJournal. When the journal has comments, loadJournal chains into loadComments, which fetches
 * ten per page using the shared queryParams map. Deleting a comment posts a ReplyEvent that this
 * activity also subscribes to, so onReplySuccess reloads the comments from page one. The bus
 * registration in onCreate is paired with the unregistration in onDestroy.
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
import com.landanor.linkservice.pojo.work.Journal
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
import com.landanor.linkservice.ui.work.detail.adapter.JournalDetailAdapter
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.view.SureOrCancelDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_work_detail.*

class JournalDetailActivity : KtBaseActivity() {
    // Created in initViews, which onCreate runs before any request, so the non-null assertions in
    // loadComments rely on that order.
    private var mAdapter: JournalDetailAdapter? = null
    // -1 means no id was passed; onCreate then shows the empty view and never calls loadJournal.
    private var journalId = -1
    // Only set when the three-argument start was used; it is passed along unchanged in ReplyEvent
    // and in the ReplyActivity extras.
    private var position = -1
    // Taken from the loaded journal, lowered by one for each deleted comment, and overwritten by
    // incoming ReplyEvents.
    private var commentNum = -1
    // The next page to request; a refresh resets it to 1. It only advances after a non-empty page,
    // so the first refresh leaves it at 2 and a following load-more asks for page 2.
    private var pageId = 1
    // pageSize and diaryId are set once in onCreate; only pageId changes between requests.
    private val queryParams = mutableMapOf<String, Any?>()
    // Holds only the most recently fetched page, not the whole list, so each addAll call appends
    // just that page.
    private val replies = mutableListOf<ReplyBean>()

    private fun initViews() {
        header.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimary))
        // Pulling down reloads the journal itself, and that reload refreshes comments from page 1;
        // pulling up appends the next page.
        refresh_layout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                loadComments(false)
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                loadJournal()
            }
        })
        data_null.setOnClickListener { loadJournal() }
        net_error.setOnClickListener { loadJournal() }

        // Content stays hidden until loadJournal decides between content, empty view and error
        // view.
        refresh_layout.visibility = View.GONE
        ll_execute.visibility = View.GONE
        ll_reply.visibility = View.GONE

        mAdapter = JournalDetailAdapter(this).apply {
            // The adapter passes a comment id here, and it is deleted at once with no confirmation
            // dialog.
            setOnJournalDetailClickListener {
                deleteComment(it)
            }
        }
        val manager = ChildFocusLessLayoutManager(this)
        this.content_view.apply {
            layoutManager = manager
            adapter = mAdapter
        }
    }

    // Called only when the loaded journal's userId matches the signed-in user's.
    private fun setupDeleteMenu(journalId: Int) {
        tb_work_detail.setMenuWithText(R.string.str_delete) {
            val dialog = SureOrCancelDialog.newInstance("确定删除？")
            dialog.setOnSureClickListener {
                AppClient.apiStore.deleteDiary(journalId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ApiCallback<Any>(this@JournalDetailActivity) {
                        override fun onResult(model: Any?) {
                            Toast.makeText(this@JournalDetailActivity, "删除成功", Toast.LENGTH_SHORT).show()
                            // Carries the deleted journal's id so other screens can react; the
                            // activity then closes.
                            MainRxBus.get().post(WorkRefreshEvent().apply {
                                this.journalId = journalId
                            })
                            finish()
                        }
                    })
            }
            dialog.show(supportFragmentManager, "delete")

        }
    }

    private fun deleteComment(commentId: Long) {
        AppClient.apiStore.deleteDiaryComment(commentId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<Any>(this@JournalDetailActivity) {
                override fun onResult(model: Any?) {
                    ToastUtils.showShort(this@JournalDetailActivity, "删除成功")
                    // This activity is registered for ReplyEvent, so posting it also triggers
                    // onReplySuccess here, which reloads the comments with the decremented count.
                    val event = ReplyEvent()
                    event.journalId = journalId
                    commentNum -= 1
                    event.commentNum = commentNum
                    event.position = position
                    MainRxBus.get().post(event)
                }
            })
    }

    private fun loadComments(refresh: Boolean) {
        if (refresh) pageId = 1
        queryParams["pageId"] = pageId
        AppClient.apiStore.findDiaryComments(queryParams)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SilenceApiCallback<ResponseListData<ReplyBean>>(this) {
                override fun onResult(model: ResponseListData<ReplyBean>?) {
                    // The buffer is replaced rather than extended, so it only ever holds the page
                    // that just arrived.
                    if (model == null) return
                    replies.clear()
                    replies.addAll(model.list)
                    if (refresh) {
                        // On refresh the old rows are cleared before the first page is added.
                        mAdapter!!.clear()
                    } else {
                        // An empty page on load-more means the end of the list; returning here
                        // leaves pageId unchanged, so the next pull asks for the same page again.
                        if (model!!.list.isEmpty()) {
                            ToastUtils.showShort(this@JournalDetailActivity, "没有更多数据")
                            return
                        }
                    }
                    // The server's total count is passed with the page, presumably so the adapter
                    // can show it alongside the rows.
                    mAdapter!!.addAll(replies, model!!.count)
                    if (replies.isNotEmpty()) {
                        pageId++
                    }
                }

                // Runs after both success and failure, so the spinners stop either way.
                override fun onFinish() {
                    dismissProgressDialog()
                    refresh_layout.finishRefresh()
                    refresh_layout.finishLoadMore()
                }
            })
    }

    private fun loadJournal() {
        AppClient.apiStore.findOneDiary(journalId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SilenceApiCallback<Journal>(this) {
                // Any failure of the journal request switches to the tappable error view, which
                // calls loadJournal again.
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

                override fun onResult(model: Journal?) {
                    // A null body is treated as a missing journal and shows the empty view instead
                    // of the error view.
                    if (model == null) {
                        refresh_layout.visibility = View.GONE
                        net_error.visibility = View.GONE
                        ll_reply.visibility = View.GONE
                        ll_execute.visibility = View.GONE
                        data_null.visibility = View.VISIBLE
                        dismissProgressDialog()
                        refresh_layout.finishRefresh()
                        return
                    }
                    if (model.userId == AuthManager.getUserInfo(this@JournalDetailActivity).userId) {
                        setupDeleteMenu(model.diaryId)
                    }
                    refresh_layout.visibility = View.VISIBLE
                    net_error.visibility = View.GONE
                    data_null.visibility = View.GONE
                    ll_execute.visibility = View.GONE
                    ll_reply.visibility = View.VISIBLE
                    ll_reply.setOnClickListener(OnReplyClickListener())

                    mAdapter?.setModel(model)
                    // When there are no comments, no comment request is made, so the progress
                    // dialog and refresh spinner must be stopped here instead of in onFinish.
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

    @Subscribe
    fun onAttentionChange(event: AttentionEvent) {
        loadJournal()
    }

    @Subscribe
    fun onReplySuccess(event: ReplyEvent) {
        // Events built here always carry this journal's id, so a successful delete always gets
        // past this check.
        if (event.journalId > -1 && event.journalId == journalId) {
            commentNum = event.commentNum
            loadComments(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_work_detail)
        // Registered before any request, so events posted while a request is running still reach
        // this activity.
        MainRxBus.get().register(this)
        tb_work_detail.setTitle(R.string.str_journal_detail)
        journalId = intent.getIntExtra(JOURNAL_ID, -1)
        position = intent.getIntExtra(POSITION, -1)
        initViews()
        // Ten comments per page; diaryId stays fixed for the life of the activity.
        queryParams["pageSize"] = 10
        queryParams["diaryId"] = journalId
        if (journalId > -1) {
            showProgressDialog()
            loadJournal()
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

    inner class OnReplyClickListener : View.OnClickListener {

        override fun onClick(v: View?) {
            // The id extra uses the literal key "diaryId", not JOURNAL_ID, so ReplyActivity must
            // read that key.
            startActivity(Intent(this@JournalDetailActivity, ReplyActivity::class.java)
                .putExtra("diaryId", journalId)
                .putExtra("commentNum", commentNum)
                .putExtra(POSITION, position))

        }
    }

    companion object {
        const val JOURNAL_ID = "journalId"
        const val POSITION = "position"
        /**
         * Leaves position unset, so the activity keeps -1 for it.
         */
        fun start(context: Context, journalId: Int) {
            context.startActivity(Intent(context, JournalDetailActivity::class.java).putExtra(JOURNAL_ID, journalId))
        }

        fun start(context: Context, journalId: Int, position: Int) {
            context.startActivity(Intent(context, JournalDetailActivity::class.java)
                .putExtra(JOURNAL_ID, journalId)
                .putExtra(POSITION, position))
        }
    }
}

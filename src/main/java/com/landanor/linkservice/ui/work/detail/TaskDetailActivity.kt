/*
 * Shows one task, fetched by id, with its paged comment list, and lets the current user carry out,
 * finish, reply to or (as publisher) delete it. onCreate reads the id and list position from the
 * intent, builds the views and calls loadTask. The task result decides which of the content, empty
 * or error panels shows and which bottom bar appears, then calls loadComments(true) when the task
 * has comments. Pull-to-refresh reloads the task, while load-more asks for the next comment page
 * through the shared requestParams map and pageId counter. Bus events re-enter the same load
 * methods, and the activity is on the bus from onCreate until onDestroy.
 */
package com.landanor.linkservice.ui.work.detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.hwangjr.rxbus.annotation.Subscribe
import com.scwang.smartrefresh.header.MaterialHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.http.ResponseListData
import com.landanor.linkservice.pojo.work.ReplyBean
import com.landanor.linkservice.pojo.work.Task
import com.landanor.linkservice.pojo.work.TaskEnum
import com.landanor.linkservice.pojo.work.TaskExecutor
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.AttentionEvent
import com.landanor.linkservice.rxbus.event.ReplyEvent
import com.landanor.linkservice.rxbus.event.WorkRefreshEvent
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.work.ReplyActivity
import com.landanor.linkservice.ui.work.detail.adapter.TaskDetailAdapter
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.view.SureOrCancelDialog
import com.landanor.linkservice.view.TitleBar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 任务详情
 */
class TaskDetailActivity : KtBaseActivity() {
    /**
     * Created in setupViews; loadTask fills its header and loadComments its rows, and both result
     * paths use !!, so setupViews must run before any load.
     */
    private var adapter: TaskDetailAdapter? = null
    /**
     * Query for findTaskComments: pageSize and taskId are set once in onCreate, and pageId is
     * overwritten before every request.
     */
    private val requestParams = mutableMapOf<String, Any>()
    /**
     * -1 means the intent carried no id; onCreate then shows the empty panel and never calls
     * loadTask.
     */
    private var taskId: Int = -1
    /**
     * Only passed on, in ReplyEvent and to ReplyActivity; it does not affect this screen's layout.
     */
    private var position: Int = -1
    /**
     * Comment count from the last task load or ReplyEvent, -1 before either; deleteComment lowers
     * it before posting.
     */
    private var commentNum: Int = -1
    /**
     * Next comment page to request, starting at 1; reset to 1 on a fresh load and advanced only
     * after a non-empty page.
     */
    private var pageId: Int = 1
    /**
     * Holds only the most recently received page, not every loaded comment; the adapter keeps the
     * rows across pages.
     */
    private val replyList = mutableListOf<ReplyBean>()

    /**
     * Hides all content panels until loadTask decides which one to show, and wires the refresh
     * gestures, retry panels and list.
     */
    private fun setupViews() {
        findViewById<MaterialHeader>(R.id.header).setColorSchemeColors(ContextCompat.getColor(mActivity, R.color.colorPrimary))
        findViewById<SmartRefreshLayout>(R.id.refresh_layout).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            // Load-more requests the next page without resetting pageId.
            override fun onLoadMore(refreshlayout: RefreshLayout) {
                loadComments(false)
            }

            // Pull-to-refresh reloads the task; loadTask then reloads comments from page 1 when
            // commentNum is above zero.
            override fun onRefresh(refreshlayout: RefreshLayout) {
                loadTask()
            }
        })
        // Tapping the empty or the error panel retries the task load.
        findViewById<ConstraintLayout>(R.id.data_null).setOnClickListener {
            loadTask()
        }
        findViewById<ConstraintLayout>(R.id.net_error).setOnClickListener {
            loadTask()
        }
        findViewById<SmartRefreshLayout>(R.id.refresh_layout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_execute).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_reply).visibility = View.GONE

        adapter = TaskDetailAdapter(mActivity)
        // The adapter reports a comment id and the delete request is sent at once, with no
        // confirmation dialog.
        adapter?.setOnTaskDetailClickListener { deleteComment(it) }
        val indexLayoutManager = ChildFocusLessLayoutManager(mActivity)
        findViewById<RecyclerView>(R.id.content_view).layoutManager = indexLayoutManager
        findViewById<RecyclerView>(R.id.content_view).adapter = adapter
    }

    /**
     * Called from loadTask only when the logged-in user published the task, so the menu appears
     * after a successful load and is set again on each reload.
     */
    private fun setupDeleteMenu(taskId: Int) {
        findViewById<TitleBar>(R.id.tb_task_detail).setMenuWithText(R.string.str_delete, {
            val dialog = SureOrCancelDialog.newInstance("确定删除？")
            // The delete request is sent only after the user confirms the dialog.
            dialog.setOnSureClickListener {
                AppClient.apiStore.deleteTask(taskId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : ApiCallback<Any>(this@TaskDetailActivity) {
                            override fun onResult(model: Any?) {
                                val toast = Toast.makeText(this@TaskDetailActivity, "删除成功", Toast.LENGTH_SHORT)
                                toast.show()
                                // The event carries the deleted task id so other subscribers can
                                // react, then this screen closes.
                                val event = WorkRefreshEvent()
                                event.taskId = taskId
                                MainRxBus.get().post(event)
                                finish()
                            }
                        })
            }
            dialog.show(supportFragmentManager, "delete")
        })
    }

    /**
     * Deletes on the server, then posts a ReplyEvent; this activity also receives that event in
     * onReplySuccess, which is what reloads the list here.
     */
    private fun deleteComment(id: Long) {
        AppClient.apiStore.deleteTaskComment(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any>(this@TaskDetailActivity) {
                    override fun onResult(model: Any?) {
                        ToastUtils.showShort(mActivity, "删除成功")
                        val replyEvent = ReplyEvent()
                        replyEvent.taskId = taskId
                        // Pre-decrement so the field and the event hold the new count: 5 becomes 4
                        // in both.
                        replyEvent.commentNum = --commentNum
                        replyEvent.position = position
                        MainRxBus.get().post(replyEvent)
                    }
                })
    }

    /**
     * reset true starts at page 1 and clears the adapter; reset false appends the next page. A
     * failed request leaves pageId unchanged, so the next load asks for the same page.
     */
    private fun loadComments(reset: Boolean) {
        if (reset) {
            pageId = 1
        }
        requestParams["pageId"] = pageId
        AppClient.apiStore.findTaskComments(requestParams)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<ResponseListData<ReplyBean>>(this@TaskDetailActivity) {
                    // Stops both the refresh and the load-more spinner, whichever one started the
                    // request, and closes the progress dialog.
                    override fun onFinish() {
                        dismissProgressDialog()
                        findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishRefresh()
                        findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishLoadMore()
                    }

                    override fun onResult(model: ResponseListData<ReplyBean>?) {
                        if (model == null) return
                        // replyList is emptied and refilled with only this page, then handed
                        // to the adapter with the server's total count.
                        replyList.clear()
                        replyList.addAll(model.list)
                        // On reset the adapter is cleared even if the page is empty; on load-more
                        // an empty page only shows a toast and leaves the list as it is.
                        if (reset) {
                            adapter!!.clear()
                        } else if (model!!.list.isEmpty()) {
                            ToastUtils.showShort(mActivity, "没有更多数据")
                            return
                        }
                        // With pages of 10 and 23 comments: the reset load adds 10 and pageId
                        // becomes 2, the next loads add 10 then 3 (pageId 3, then 4), and a
                        // further load-more gets an empty page and the toast.
                        adapter!!.addAll(replyList, model!!.count)
                        if (replyList.isNotEmpty()) {
                            pageId++
                        }
                    }
                })
    }

    /**
     * Rebuilds the whole visible state from the fetched task; it also ends the progress dialog and
     * refresh itself when there are no comments to load.
     */
    private fun loadTask() {
        AppClient.apiStore.findOneTask(taskId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<Task>(this@TaskDetailActivity) {

                    // On failure only the network-error panel stays visible, and tapping it
                    // retries.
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

                    override fun onResult(task: Task?) {
                        // A null body is shown as missing data: only the empty panel is visible.
                        if (task == null) {
                            findViewById<SmartRefreshLayout>(R.id.refresh_layout).visibility = View.GONE
                            findViewById<ConstraintLayout>(R.id.net_error).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.ll_reply).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.ll_execute).visibility = View.GONE
                            findViewById<ConstraintLayout>(R.id.data_null).visibility = View.VISIBLE
                            dismissProgressDialog()
                            findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishRefresh()
                            return
                        }
                        findViewById<SmartRefreshLayout>(R.id.refresh_layout).visibility = View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.net_error).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.data_null).visibility = View.GONE
                        // Compares the publisher with the logged-in user's id to decide whether
                        // the delete menu is offered.
                        if (task.publishUserId == AuthManager.getUserInfo(mActivity).userId) {
                            setupDeleteMenu(task.taskId)
                        }

                        // builder gathers executor names for the header; executor starts as a
                        // blank TaskExecutor and is replaced by the entry whose id matches the
                        // current user.
                        val builder = StringBuilder()
                        var executor = TaskExecutor()
                        // With no executors neither bottom bar is touched, so both keep their
                        // earlier visibility, which is hidden after setupViews.
                        if (task.executorList.isNotEmpty()) {
                            for (i in task.executorList.indices) {
                                val taskExecutor = task.executorList[i]
                                if (taskExecutor.executeUserName.isNotEmpty()) {
                                    // The separator goes before every name except the first one
                                    // appended, so names A, B, C give "A、B、C".
                                    if (builder.isNotEmpty()) {
                                        builder.append("、")
                                    }
                                    builder.append(taskExecutor.executeUserName)
                                }
                                if (taskExecutor.executeUserId == AuthManager.getUserInfo(mActivity).userId) {
                                    executor = taskExecutor
                                }
                            }
                            // The current user's own status picks the bottom bar; when no entry
                            // matches, the blank TaskExecutor's status decides.
                            val executorStatus = executor.executeStatus
                            when (executorStatus) {
                                // WAIT shows an "执行" button that calls confirmTask; on success the
                                // task is reloaded, so the new status switches the bar.
                                TaskEnum.WAIT.name -> {
                                    findViewById<LinearLayout>(R.id.ll_execute).visibility = View.VISIBLE
                                    findViewById<LinearLayout>(R.id.ll_reply).visibility = View.GONE
                                    findViewById<TextView>(R.id.tv_execute).text = "执行"
                                    findViewById<FrameLayout>(R.id.fl_execute).setOnClickListener {
                                        val taskId = task.taskId
                                        AppClient.apiStore.confirmTask(taskId)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(object : ApiCallback<Any>(this@TaskDetailActivity) {
                                                    override fun onResult(model: Any?) {
                                                        loadTask()
                                                        ToastUtils.showShort(mActivity, "执行任务")
                                                    }
                                                })
                                    }
                                }
                                // CONFIRM shows a "完成" button that calls completeTask and reloads
                                // the same way.
                                TaskEnum.CONFIRM.name -> {
                                    findViewById<LinearLayout>(R.id.ll_execute).visibility = View.VISIBLE
                                    findViewById<LinearLayout>(R.id.ll_reply).visibility = View.GONE
                                    findViewById<TextView>(R.id.tv_execute).text = "完成"
                                    findViewById<FrameLayout>(R.id.fl_execute).setOnClickListener {
                                        val taskId = task.taskId
                                        AppClient.apiStore.completeTask(taskId)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(object : ApiCallback<Any>(this@TaskDetailActivity) {
                                                    override fun onResult(model: Any?) {
                                                        loadTask()
                                                        ToastUtils.showShort(mActivity, "完成任务")
                                                    }
                                                })
                                    }
                                }
                                // COMPLETED, like any status not listed, hides the action bar and
                                // shows the reply bar.
                                TaskEnum.COMPLETED.name -> {
                                    findViewById<LinearLayout>(R.id.ll_execute).visibility = View.GONE
                                    findViewById<LinearLayout>(R.id.ll_reply).visibility = View.VISIBLE
                                }
                                else -> {
                                    findViewById<LinearLayout>(R.id.ll_execute).visibility = View.GONE
                                    findViewById<LinearLayout>(R.id.ll_reply).visibility = View.VISIBLE
                                }
                            }
                        }
                        // Fresh listeners on every successful load; each one reads taskId and
                        // commentNum only when clicked.
                        findViewById<FrameLayout>(R.id.fl_reply).setOnClickListener(OnReplyClickListener())
                        findViewById<LinearLayout>(R.id.ll_reply).setOnClickListener(OnReplyClickListener())

                        // The header gets the task and the joined executor names.
                        adapter?.setModel(task, builder)
                        commentNum = task.commentNum
                        // When comments exist, loadComments(true) ends the progress dialog and
                        // refresh in its onFinish; otherwise they end here.
                        if (commentNum > 0) {
                            loadComments(true)
                        } else {
                            dismissProgressDialog()
                            findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishRefresh()
                        }
                    }
                })
    }

    /**
     * Reloads the whole task on any attention event, whichever task the event names.
     */
    @Subscribe
    fun onAttentionChange(event: AttentionEvent) {
        loadTask()
    }

    /**
     * Any ReplyEvent with a task id above -1 sets the count and restarts comments from page 1,
     * without comparing the id to this screen's; deleteComment triggers it too.
     */
    @Subscribe
    fun onReplySuccess(event: ReplyEvent) {
        if (event.taskId > -1 && event.taskId == taskId) {
            commentNum = event.commentNum
            loadComments(true)
        }
    }

    /**
     * setupViews must run before loadTask, since both load methods use the adapter and the views,
     * and the base query keys are set before the first comment request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_detail)
        MainRxBus.get().register(this)
        findViewById<TitleBar>(R.id.tb_task_detail).setTitle(R.string.str_task_detail)
        taskId = intent.getIntExtra(TASK_ID, -1)
        position = intent.getIntExtra(POSITION, -1)
        setupViews()
        requestParams["pageSize"] = 10
        requestParams["taskId"] = taskId
        // The progress dialog is shown only for this first load; loadTask or loadComments closes
        // it.
        if (taskId > -1) {
            showProgressDialog()
            loadTask()
        } else {
            //异常状态，按数据为空处理
            findViewById<SmartRefreshLayout>(R.id.refresh_layout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_execute).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_reply).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.data_null).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.net_error).visibility = View.GONE
        }
    }

    /**
     * Removes the activity from the bus it joined in onCreate, so events stop reaching it.
     */
    override fun onDestroy() {
        super.onDestroy()
        MainRxBus.get().unregister(this)
    }

    companion object {
        /**
         * Extra keys read in onCreate and also put on the intent for ReplyActivity.
         */
        const val TASK_ID = "taskId"
        const val POSITION = "position"
        /**
         * Without a position, onCreate reads POSITION as -1.
         */
        fun start(context: Context, taskId: Int) {
            context.startActivity(Intent(context, TaskDetailActivity::class.java).putExtra(TASK_ID, taskId))
        }

        fun start(context: Context, taskId: Int, position: Int) {
            context.startActivity(Intent(context, TaskDetailActivity::class.java)
                    .putExtra(TASK_ID, taskId)
                    .putExtra(POSITION, position))
        }
    }

    /**
     * Opens ReplyActivity with the current task id, comment count and position, all read at click
     * time.
     */
    inner class OnReplyClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            val intent = Intent(mActivity, ReplyActivity::class.java)
            intent.putExtra(TASK_ID, taskId)
            intent.putExtra("commentNum", commentNum)
            intent.putExtra(POSITION, position)
            startActivity(intent)
        }
    }
}

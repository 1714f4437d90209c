/*
 * Renders one task row of a RecyclerView from a JsonObject that is parsed into a Task on every
 * bind. bindData fills the header, content, images, status and executor line, then picks either an
 * execute/done action bar or a reply bar, based on the current user's own entry in the executor
 * list. It also builds a collapsible opinion list. User actions leave the holder through
 * OnTaskClickListener, which is set with setOnTaskClickListener; until then those clicks do
 * nothing. Because rows are recycled, the execute bar, reply bar, opinion layout and deadline text
 * are each set on both sides of their branches.
 */
package com.landanor.linkservice.ui.work.holder

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.work.Task
import com.landanor.linkservice.pojo.work.TaskEnum
import com.landanor.linkservice.pojo.work.TaskExecutor
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder
import com.landanor.linkservice.ui.work.detail.TaskDetailActivity
import com.landanor.linkservice.ui.work.fragment.TaskOpinionAdapter
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.view.ImageRecyclerView

/**
 * context is used for view helpers, resource lookup, the current user's info and starting the
 * detail screen; the child views of the row layout are looked up once here.
 */
class TaskViewHolder(val context: Context, view: View) : AbstractRecyclerViewHolder<JsonObject>(view) {
    private val headView: ImageView = view.findViewById(R.id.iv_task_head_img)
    private val attentionView: ImageView = view.findViewById(R.id.iv_attention)
    private val nameView: TextView = view.findViewById(R.id.tv_task_user_name)
    private val timeView: TextView = view.findViewById(R.id.tv_time)
    private val statusView: TextView = view.findViewById(R.id.tv_history_status)
    private val titleView: TextView = view.findViewById(R.id.tv_task_content_title)
    private val contentView: TextView = view.findViewById(R.id.tv_task_content)
    private val imagesView: ImageRecyclerView = view.findViewById(R.id.image_content)
    private val executorView: TextView = view.findViewById(R.id.tv_task_executors)
    private val deadlineView: TextView = view.findViewById(R.id.tv_task_deadline)
    private val executeView: TextView = view.findViewById(R.id.tv_execute)
    private val executeButton: FrameLayout = view.findViewById(R.id.layout_operate)
    val mTvReply: TextView = view.findViewById(R.id.tv_reply)
    private val replyButton: FrameLayout = view.findViewById(R.id.fl_layout_reply)
    private val executeLayout: LinearLayout = view.findViewById(R.id.layout_execute)
    val mReplyTv: TextView = view.findViewById(R.id.reply_tv)

    private val opinionLayout: FrameLayout = view.findViewById(R.id.fl_task_opinion)
    private val opinionList: RecyclerView = view.findViewById(R.id.rv_task_opinion)
    private val replyLayout: LinearLayout = view.findViewById(R.id.layout_task_reply)

    private var taskClickListener: OnTaskClickListener? = null
    /**
     * This listener is set once in init and shared by the reply button and the reply bar, so it
     * reads adapterPosition at click time; NO_POSITION means the holder has no adapter position,
     * and the click is then dropped without notifying.
     */
    private val replyClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            taskClickListener?.onTaskReplyClick(adapterPosition)
        }
    }

    init {
        replyButton.setOnClickListener(replyClickListener)
        replyLayout.setOnClickListener(replyClickListener)
    }

    /**
     * While the adapter is collapsed, only the first three entries are kept; in see-all mode the
     * whole list is shown. For example, five opinions collapsed give entries 0 to 2. hasMore is
     * passed to the adapter unchanged.
     */
    private fun fillOpinions(adapter: TaskOpinionAdapter, list: ArrayList<TaskExecutor>, hasMore: Boolean): Unit {
        val opinions = ArrayList<TaskExecutor>()
        if (!adapter.isSeeAll()) {
            for ((index, e) in list.withIndex()) {
                if (index < 3) {
                    opinions.add(e)
                }
            }
        } else {
            opinions.addAll(list)
        }
        adapter.setData(opinions, hasMore)
    }

    override fun bindData(item: JsonObject) {
        // A fresh Gson parse runs on every bind, so the click lambdas below capture this binding's
        // own Task object.
        val task = Gson().fromJson<Task>(item, Task::class.java)
        ViewUtils.headView(context, task.publishUserAvatar, task.publishUserId, headView)
        attentionView.visibility = if (task.attention) View.VISIBLE else View.GONE
        ViewUtils.textView(nameView, task.publishUserName)
        ViewUtils.textView(timeView, TimeUtils.getFormattedTime(task.createTime))
        ViewUtils.textView(contentView, task.content)
        imagesView.attachImages(task.getImagesData(), columns = 3)
        ViewUtils.executeTask(context, statusView, task.taskStatus)
        ViewUtils.textView(titleView, task.taskTitle)

        val executorNames = StringBuilder()
        // When no entry belongs to the current user, this stays a newly constructed TaskExecutor,
        // and the branch below then depends on that class's default executeStatus.
        var execute: TaskExecutor = TaskExecutor()
        var executors: List<TaskExecutor> = task.executorList
        if (!executors.isEmpty()) {
            for ((index, e) in executors.withIndex()) {
                // An entry with an empty name is left out of the display string but is still
                // checked against the current user below.
                if (e.executeUserName.isNotEmpty()) {
                    // The separator goes before every name except the first one appended.
                    if (executorNames.isNotEmpty()) {
                        executorNames.append("、")
                    }
                    executorNames.append(e.executeUserName)
                }
                // The current user's id is fetched again for each entry; if several entries match,
                // the last one wins.
                if (e.executeUserId == AuthManager.getUserInfo(context).userId) {
                    execute = e
                }
            }

            // With an empty executor list the execute layout is hidden and the reply layout shown.
            val executeStatus: String = execute.executeStatus
            // Statuses are compared with enum constant names: WAIT shows the execute action,
            // CONFIRM shows the done action, and any other value falls back to the reply bar.
            if (executeStatus.equals(TaskEnum.WAIT.name)) {
                executeLayout.visibility = View.VISIBLE
                replyLayout.visibility = View.GONE
                executeView.text = "执行"
                // The button listener is replaced on each WAIT or CONFIRM bind, and its lambda
                // captures this binding's task.
                executeButton.setOnClickListener {
                    taskClickListener?.onExecuteClick(task)
                }
            } else if (executeStatus.equals(TaskEnum.CONFIRM.name)) {
                executeLayout.visibility = View.VISIBLE
                replyLayout.visibility = View.GONE
                executeView.text = "完成"
                executeButton.setOnClickListener {
                    taskClickListener?.onDoneClick(task)
                }
            } else {
                executeLayout.visibility = View.GONE
                replyLayout.visibility = View.VISIBLE
            }
        } else {
            executeLayout.visibility = View.GONE
            replyLayout.visibility = View.VISIBLE
        }
        // The joined names, for example two names with the separator between them, are passed as
        // the only argument to the format resource.
        var executorString = context.getResources().getString(R.string.str_executors)
        executorString = String.format(executorString, executorNames)
        executorView.text = executorString

        // A zero or negative endTime clears deadlineView.
        if (task.endTime > 0) {
            // The deadline text is built as prefix, month-day, weekday, hour-minute and suffix,
            // with every part taken from the same endTime.
            val deadLine = StringBuilder()
            deadLine.append("截止")
            val endTime = task.endTime
            deadLine.append(TimeUtils.timeFormatData(endTime, TimeUtils.FORMAT_Md))
            val weekly = TimeUtils.getWeekly(endTime)
            deadLine.append(" ")
            deadLine.append(weekly)
            deadLine.append(" ")
            deadLine.append(TimeUtils.timeFormatData(endTime, TimeUtils.FORMAT_HH_MM))
            deadLine.append(" 前完成")
            deadlineView.text = deadLine
        } else {
            deadlineView.text = ""
        }

        val taskExecutorsList = task.taskExecuteList
        val taskOpinions = ArrayList<TaskExecutor>()
        // executors is reused for the opinion source, taskExecuteList, which is a separate list
        // from the executorList read above.
        executors = taskExecutorsList
        for (e in executors) {             //只保留有执行人姓名的记录
            if (e.executeUserName.isNotEmpty()) {
                taskOpinions.add(e)
            }
        }
        if (taskOpinions.isEmpty()) {
            opinionLayout.visibility = View.GONE
        } else {
            opinionLayout.visibility = View.VISIBLE
            // A new layout manager and a new adapter are attached on each bind, so any see-all
            // state held by the previous adapter is dropped when the row is rebound.
            val manager = LinearLayoutManager(context)
            opinionList.layoutManager = manager

            val adapter = TaskOpinionAdapter(context)
            opinionList.adapter = adapter
            // Only lists longer than three can expand; for example, four named opinions give
            // hasMore true, with three rows shown at first.
            val hasMore = taskOpinions.size > 3
            fillOpinions(adapter, taskOpinions, hasMore)
            if (hasMore) {
                //点击展开更多意见
                val gestureDetector = GestureDetector(context, object : GestureDetector.OnGestureListener {
                    override fun onShowPress(e: MotionEvent?) {
                    }

                    // Each single tap flips between collapsed and see-all, then refills from the
                    // same filtered list, passing hasMore as true again.
                    override fun onSingleTapUp(e: MotionEvent?): Boolean {
                        adapter.reverseIsSeeAll()
                        fillOpinions(adapter, taskOpinions, true)
                        return true
                    }

                    // The other gestures are not consumed, so the detector reports handling only
                    // for a completed single tap.
                    override fun onDown(e: MotionEvent?): Boolean {
                        return false
                    }

                    override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
                        return false
                    }

                    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
                        return false
                    }

                    override fun onLongPress(e: MotionEvent?) {

                    }
                })
                opinionList.setOnTouchListener(TaskTouchListener(gestureDetector))
            }
        }

        val commentNum = task.commentNum
        // The comment count is handed to ViewUtils together with both public reply text views.
        ViewUtils.replyCount(context, commentNum, mTvReply, mReplyTv)
        // A row click opens the detail screen with this task's id and the position read at click
        // time.
        itemView.setOnClickListener {
            TaskDetailActivity.start(context, task.taskId, adapterPosition)
        }
    }

    fun setOnTaskClickListener(onTaskClickListener: OnTaskClickListener) {
        taskClickListener = onTaskClickListener
    }

    /**
     * The execute and done callbacks receive the parsed Task; the reply callback receives only the
     * adapter position.
     */
    interface OnTaskClickListener {
        fun onExecuteClick(item: Task)
        fun onDoneClick(item: Task)
        fun onTaskReplyClick(adapterPosition: Int)
    }

    /**
     * Every touch on the opinion list is forwarded to the detector and its result returned, so
     * events the detector does not consume still reach the view's own handling.
     */
    private class TaskTouchListener(private val detector: GestureDetector) : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return detector.onTouchEvent(event)
        }
    }
}

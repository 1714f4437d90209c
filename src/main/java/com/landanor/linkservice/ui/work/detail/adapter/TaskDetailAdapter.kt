/*
 * Shows a task's details as the first row of a RecyclerView, followed by one row per reply.
 * setModel must run before any binding or addAll, because the header reads the lateinit task.
 * addAll appends replies and overwrites the task's comment count, while clear removes only the
 * replies and keeps the header row. The header binds task fields, the executor opinions and the
 * reply count. When there are more than three opinions, tapping the list toggles between the first
 * three and the full list. Reply rows show a delete icon only on the signed-in user's own
 * comments, and a tap passes the comment id to onDeleteCommentClick.
 */
package com.landanor.linkservice.ui.work.detail.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.work.ReplyBean
import com.landanor.linkservice.pojo.work.Task
import com.landanor.linkservice.pojo.work.TaskExecutor
import com.landanor.linkservice.ui.work.fragment.TaskOpinionAdapter
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.view.ImageRecyclerView

/**
 * 任务详情适配器
 */
class TaskDetailAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Set only by setModel. Reading it earlier, in addAll or when the header binds, throws because
     * the property is still uninitialized.
     */
    private lateinit var taskBean: Task// 任务bean
    private val replies: MutableList<ReplyBean> = mutableListOf()
    /**
     * Text for the header's executor line, inserted into the str_executors format string.
     */
    private var executors: StringBuilder = StringBuilder("")
    /**
     * Gets the commentId of the reply whose delete icon was tapped. Nothing happens when it is
     * null.
     */
    var onDeleteCommentClick: ((Long) -> Unit)? = null
    /**
     * The extra row is the task header, so the count is 1 even with no replies.
     */
    override fun getItemCount(): Int = replies.size + 1

    /**
     * Type 1 is the header at position 0 and type 0 is every reply row. onCreateViewHolder relies
     * on exactly these two values.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 1 else 0
    }

    fun setModel(task: Task, executors: StringBuilder) {
        // A fresh builder receives a copy of the caller's characters. Repeated calls therefore
        // replace the names instead of adding to them, and later changes to the caller's builder
        // are not shown.
        this.executors = StringBuilder("")
        this.executors.append(executors)
        this.taskBean = task
        notifyDataSetChanged()
    }

    /**
     * 列表位置
     */
    private fun toReplyIndex(position: Int): Int {
        // 因为首条列表代表taskDetail,所以真实数据应该向后移动
        return position - 1
    }

    /**
     * 回复列表添加数据
     */
    fun addAll(item: List<ReplyBean>, count: Int) {
        // Adds to the replies already held rather than replacing them, so callers that reload must
        // call clear first.
        replies.addAll(item)
        // The header shows this count, so it can differ from replies.size.
        taskBean.commentNum = count
        notifyDataSetChanged()
    }

    /**
     * 回复列表清空数据
     */
    fun clear() {
        // Only the reply rows go away. The header and taskBean.commentNum stay unchanged.
        replies.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type other than 0 or 1 throws. getItemViewType never returns another value.
        return when (viewType) {
            0 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_chat_reply, parent, false)
                ViewHolder(view)
            }
            1 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.layout_work_task_detail, parent, false)
                HeaderViewHolder(view)
            }
            else -> throw NullPointerException()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            holder.bindData(this.taskBean)
        } else if (holder is ViewHolder) {
            // Shifts past the header. For example, adapter position 3 reads replies[2].
            val index = toReplyIndex(position)
            val item = replies[index]
            holder.bindData(item)
        }
    }

    /**
     * 评论回复
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val headIv: ImageView = itemView.findViewById(R.id.head_iv)
        private val attentionIv: ImageView = itemView.findViewById(R.id.attention_iv)
        private val nameTv: TextView = itemView.findViewById(R.id.name_tv)
        private val timeTv: TextView = itemView.findViewById(R.id.time_tv)
        private val deleteIv: ImageView = itemView.findViewById(R.id.delete_iv)
        private val replyTv: TextView = itemView.findViewById(R.id.reply_tv)

        @SuppressLint("SetTextI18n")
        fun bindData(bean: ReplyBean) {
            ViewUtils.headView(context, bean.userAvatar, bean.userId, headIv)
            attentionIv.visibility = if (bean.attention) View.VISIBLE else View.GONE
            ViewUtils.textView(nameTv, bean.userName)
            ViewUtils.textView(timeTv, TimeUtils.getFormattedTime(bean.commentTime))
            ViewUtils.textView(replyTv, bean.comment)
            // Holders are recycled, so both branches set visibility explicitly. Otherwise a row
            // could keep a delete icon from an earlier binding.
            if (bean.userId == AuthManager.getUserInfo(context).userId) {
                deleteIv.visibility = View.VISIBLE
                // The listener is replaced on each bind so it always captures the current bean's
                // commentId.
                deleteIv.setOnClickListener {
                    onDeleteCommentClick?.invoke(bean.commentId)
                }
            } else {
                deleteIv.visibility = View.GONE
            }
        }
    }

    /**
     * 任务详情部分
     */
    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val headIv: ImageView = itemView.findViewById(R.id.head_iv)
        private val attentionIv: ImageView = itemView.findViewById(R.id.iv_attention)
        private val nameTv: TextView = itemView.findViewById(R.id.name_tv)
        private val timeTv: TextView = itemView.findViewById(R.id.tv_time)
        private val statusTv: TextView = itemView.findViewById(R.id.status_tv)
        private val titleTv: TextView = itemView.findViewById(R.id.title_tv)
        private val contentTv: TextView = itemView.findViewById(R.id.content_tv)
        private val imagesView: ImageRecyclerView = itemView.findViewById(R.id.image_content)
        private val executorTv: TextView = itemView.findViewById(R.id.executors_tv)
        private val deadlineTv: TextView = itemView.findViewById(R.id.deadline_tv)
        private val opinionContainer: FrameLayout = itemView.findViewById(R.id.fl_task_opinion)
        private val opinionList: RecyclerView = itemView.findViewById(R.id.rv_task_opinion)
        private val noReplyLayout: RelativeLayout = itemView.findViewById(R.id.rl_no_reply)
        private val replyNumTv: TextView = view.findViewById(R.id.tv_reply_num)

        /**
         * 绑定TaskDetail数据
         */
        @SuppressLint("SetTextI18n")
        fun bindData(model: Task) {
            ViewUtils.headView(context, model.publishUserAvatar, model.publishUserId, headIv)
            attentionIv.visibility = if (model.attention) View.VISIBLE else View.GONE
            ViewUtils.textView(nameTv, model.publishUserName)
            ViewUtils.textView(timeTv, TimeUtils.getFormattedTime(model.createTime))
            ViewUtils.textView(contentTv, model.content)
            imagesView.attachImages(model.getImagesData())
            ViewUtils.executeTask(this@TaskDetailAdapter.context, statusTv, model.taskStatus)
            ViewUtils.textView(titleTv, model.taskTitle)

            val teString = context.resources.getString(R.string.str_executors)
            // The executors builder goes into the resource's placeholder as-is.
            val executeText = String.format(teString, executors) // 执行人列表
            executorTv.text = executeText
            // 任务详情设置任务最后期限
            if (model.endTime > 0) {
                // A trace of the result: 截止, then the month-day text, a space, the weekday, a
                // space, the HH:mm time, then " 前完成". An endTime of 0 or less skips this block.
                val builder = StringBuilder("截止")
                builder.append(TimeUtils.timeFormatData(model.endTime, TimeUtils.FORMAT_Md))
                val weekly = TimeUtils.getWeekly(model.endTime)
                builder.append(" ")
                builder.append(weekly)
                builder.append(" ")
                builder.append(TimeUtils.timeFormatData(model.endTime, TimeUtils.FORMAT_HH_MM))
                builder.append(" 前完成")
                deadlineTv.text = builder
            }
            // 绑定执行人意见
            val taskExecuteList = mutableListOf<TaskExecutor>()
            for (executor in model.taskExecuteList) {
                if (executor.executeUserName.isNotEmpty()) {// 过滤没有意见信息的
                    taskExecuteList.add(executor)
                }
            }
            if (taskExecuteList.isEmpty()) {
                opinionContainer.visibility = View.GONE
            } else {
                opinionContainer.visibility = View.VISIBLE
                // Each bind creates a new layout manager and TaskOpinionAdapter. The expand state
                // therefore comes from the new adapter instance, not from any earlier bind.
                val manager = LinearLayoutManager(context)
                opinionList.layoutManager = manager
                val taskOpinionAdapter = TaskOpinionAdapter(context)
                opinionList.adapter = taskOpinionAdapter
                // 超过最小显示数量就可以点击查看更多
                val isShowSeeAll = taskExecuteList.size > 3
                bindOpinions(taskOpinionAdapter, taskExecuteList, isShowSeeAll)
                if (isShowSeeAll) {
                    val detector = GestureDetector(context, object : GestureDetector.OnGestureListener {
                        override fun onShowPress(e: MotionEvent?) {}

                        // Flips the adapter's see-all flag and rebuilds its list. The flag passed
                        // is true because this listener is only installed when there are more than
                        // three opinions.
                        override fun onSingleTapUp(event: MotionEvent?): Boolean {
                            taskOpinionAdapter.reverseIsSeeAll()
                            bindOpinions(taskOpinionAdapter, taskExecuteList, true)
                            return true
                        }

                        override fun onDown(e: MotionEvent?): Boolean = false
                        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean = false
                        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean = false
                        override fun onLongPress(e: MotionEvent?) {}
                    })
                    // Every touch on the opinion list goes through the detector, so only a
                    // complete single tap triggers the toggle.
                    opinionList.setOnTouchListener(GestureTouchListener(detector))
                }
            }
            // 回复数
            val replyText = context.resources.getString(R.string.str_reply_num)
            // Uses commentNum, which addAll last set, rather than the number of loaded replies.
            val format = String.format(replyText, model.commentNum)
            replyNumTv.text = format
            // 回复列表
            if (model.commentNum == 0) {
                noReplyLayout.visibility = View.VISIBLE
            } else {
                noReplyLayout.visibility = View.GONE
            }
        }

        /**
         * 绑定执行人意见
         */
        private fun bindOpinions(adapter: TaskOpinionAdapter,
                                 taskExecuteList: MutableList<TaskExecutor>,
                                 isShowSeeAll: Boolean
        ) {
            // Example: with five opinions, the collapsed view lists the first three and the
            // expanded view lists all five. isShowSeeAll is passed on to the adapter unchanged.
            val list = mutableListOf<TaskExecutor>()
            if (!adapter.isSeeAll()) {
                taskExecuteList.forEachIndexed { index, i ->
                    if (index < 3) {
                        list.add(i)
                    }
                }
            } else {
                list.addAll(taskExecuteList)
            }
            adapter.setData(list, isShowSeeAll)
        }
    }

    /**
     * Same effect as assigning onDeleteCommentClick directly. A second call replaces the first
     * callback.
     */
    fun setOnTaskDetailClickListener(onDeleteCommentClick: (commentId: Long) -> Unit) {
        this.onDeleteCommentClick = onDeleteCommentClick
    }

    /**
     * TaskOpinion item手势监听
     */
    private class GestureTouchListener(
            private val detector: GestureDetector
    ) : View.OnTouchListener {
        /**
         * Returns whatever the detector reports, which is true when the single-tap handler
         * consumed the event.
         */
        override fun onTouch(view: View, e: MotionEvent): Boolean = detector.onTouchEvent(e)
    }

    companion object
}

/*
 * Shows a list of TaskExecutor records in a RecyclerView, one row per executor, each with a status
 * icon, a line combining the executor's name with a status label, and the execute time. setData
 * replaces the whole list and records whether the full list has more than three entries. The
 * spread icon appears only on the third row, and only while that flag is set and seeAll is false.
 * Callers flip seeAll through reverseIsSeeAll and read it through isSeeAll; the adapter does not
 * rebind itself when it flips, so a later rebind such as setData is needed for the icon to change.
 */
package com.landanor.linkservice.ui.work.fragment

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.work.TaskExecutor
import com.landanor.linkservice.utils.TimeUtils

class TaskOpinionAdapter(val context: Context) : RecyclerView.Adapter<TaskOpinionAdapter.ViewHolder>() {

    /**
     * Set by setData; together with seeAll it decides whether the third row shows the spread icon.
     */
    private var moreThanThree = false
    private var seeAll = false
    private val taskExecutors = ArrayList<TaskExecutor>()

    /**
     * Copies showList into the adapter's own list, so later changes to the caller's list do not
     * reach the rows until setData is called again.
     */
    fun setData(showList: List<TaskExecutor>, moreThanThree: Boolean) {
        this.moreThanThree = moreThanThree
        taskExecutors.clear()
        taskExecutors.addAll(showList)
        notifyDataSetChanged()
    }

    fun isSeeAll(): Boolean {
        return seeAll
    }

    fun reverseIsSeeAll() {
        seeAll = !seeAll
    }

    override fun getItemCount(): Int = taskExecutors.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(taskExecutors[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(
                R.layout.item_approve_opinion,
                parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivDot: ImageView = itemView.findViewById(R.id.iv_dot)
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        private val tvTime: TextView = itemView.findViewById(R.id.tv_time)
        private val ivSpread: ImageView = itemView.findViewById(R.id.iv_spread)

        fun bindData(executor: TaskExecutor) {
            var msg: String? = null
            ivDot.setImageDrawable(null)
            tvName.text = ""
            tvTime.text = ""
            // Only CONFIRM and COMPLETED produce an icon and a label. Any other status, or an
            // empty one, leaves msg null, and the icon, name and time are then left blank.
            if (executor.executeStatus.isNotEmpty()) {
                when (executor.executeStatus) {
                    "CONFIRM" -> {
                        ivDot.setImageResource(R.drawable.wait)
                        msg = "确认任务"
                    }
                    "COMPLETED" -> {
                        ivDot.setImageResource(R.drawable.finish)
                        msg = "完成任务"
                    }
                }
                if (msg != null) {
                    // str_approve_result is filled with the executor's name first and the status
                    // label second.
                    val task = String.format(context.resources.getString(
                            R.string.str_approve_result), executor.executeUserName, msg)
                    tvName.text = task

                    tvTime.text = TimeUtils.getFormattedTime(executor.executeTime)
                }
            }
            // Position 2 is the third row. For example, with moreThanThree true and seeAll false,
            // rows 0 and 1 hide the icon and row 2 shows it; once seeAll is true, every row hides
            // it.
            if (moreThanThree && !seeAll && adapterPosition == 2) {
                ivSpread.visibility = View.VISIBLE
            } else {
                ivSpread.visibility = View.GONE
            }
        }
    }
}

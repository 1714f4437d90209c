package com.landanor.linkservice.ui.work.fragment

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.work.Approve
import com.landanor.linkservice.pojo.work.ApproveEnum
import com.landanor.linkservice.utils.TimeUtils

class ApproveOpinionAdapter(val context: Context, val list: List<Approve>) : RecyclerView.Adapter<ApproveOpinionAdapter.ViewHolder>() {
    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(list[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_approve_opinion, parent, false)
        return ViewHolder(itemView)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val dotImage: ImageView = itemView.findViewById(R.id.iv_dot)
        private val mTvName: TextView = itemView.findViewById(R.id.tv_name)
        private val mTvTime: TextView = itemView.findViewById(R.id.tv_time)

        fun bindData(approve: Approve) {
            // Rows with an empty status show an empty dot, name and time.
            dotImage.setImageDrawable(null)
            mTvName.text = ""
            mTvTime.text = ""
            if (approve.approveStatus.isNotEmpty()) {
                // Only PASS and REFUSED produce text; any other status returns early, leaving the
                // dot, name and time empty.
                val text = when (approve.approveStatus) {
                    "PASS" -> {
                        dotImage.setImageResource(R.drawable.shape_green_dot)
                        // The string resource takes the approver's name and the localized status,
                        // in that order.
                        String.format(context.resources.getString(R.string.str_approve_result), approve.userName, ApproveEnum.PASS.status)
                    }
                    "REFUSED" -> {
                        dotImage.setImageResource(R.drawable.shape_red_dot)
                        String.format(context.resources.getString(R.string.str_approve_result), approve.userName, ApproveEnum.REFUSED.status)
                    }
                    else -> {
                        return
                    }
                }
                mTvName.text = text
                mTvTime.text = TimeUtils.getFormattedTime(approve.approveTime)
            }
        }
    }
}

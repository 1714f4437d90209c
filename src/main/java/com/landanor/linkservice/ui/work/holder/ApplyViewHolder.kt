/*
 * Binds one apply entry of a work list. The row arrives as a raw JsonObject, and bindData converts
 * it to Apply with Gson before filling the avatar, name, time, status, waiting text, content,
 * images and reply count. The approval list drives two areas. The opinion list shows only
 * approvals that are not waiting, and the bottom bar switches between the execute view and the
 * reply view. Clicks go to an OnApplyClickListener that the adapter sets, and every callback reads
 * adapterPosition at click time rather than at bind time.
 */
package com.landanor.linkservice.ui.work.holder

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.work.Apply
import com.landanor.linkservice.pojo.work.ApplyApprove
import com.landanor.linkservice.pojo.work.ApproveEnum
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder
import com.landanor.linkservice.ui.work.detail.ApplyDetailActivity
import com.landanor.linkservice.ui.work.fragment.ApproveOpinionAdapter
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.view.ImageRecyclerView

class ApplyViewHolder(val context: Context, itemView: View) : AbstractRecyclerViewHolder<JsonObject>(itemView) {
    private val ivHead: ImageView = itemView.findViewById(R.id.iv_head)
    private val ivAttention: ImageView = itemView.findViewById(R.id.iv_attention)
    private val tvName: TextView = itemView.findViewById(R.id.tv_name)
    private val tvTime: TextView = itemView.findViewById(R.id.tv_time)
    private val tvStatus: TextView = itemView.findViewById(R.id.tv_status)
    private val tvWait: TextView = itemView.findViewById(R.id.tv_wait)
    private val tvContent: TextView = itemView.findViewById(R.id.tv_content)
    private val imageContent: ImageRecyclerView = itemView.findViewById(R.id.image_content)
    private val rvApproveOpinion: RecyclerView = itemView.findViewById(R.id.rv_approve_opinion)
    private val rlApproveOpinion: RelativeLayout = itemView.findViewById(R.id.rl_approve_opinion)
    private val approveFrame: FrameLayout = itemView.findViewById(R.id.fl_approve)
    val mTvReply: TextView = itemView.findViewById(R.id.tv_reply)
    private val replyFrame: FrameLayout = itemView.findViewById(R.id.fl_reply)
    private val llExecute: LinearLayout = itemView.findViewById(R.id.ll_execute)
    private val llReply: LinearLayout = itemView.findViewById(R.id.ll_reply)
    val mReplyTv: TextView = itemView.findViewById(R.id.reply_tv)
    private var applyClickListener: OnApplyClickListener? = null

    /**
     * The approve callback receives the parsed item, while the reply callback receives only the
     * row position.
     */
    interface OnApplyClickListener {
        fun onApproveClick(item: Apply)
        fun onApplyReplyClick(adapterPosition: Int)
    }

    fun setOnApplyClickListener(onApplyClickListener: OnApplyClickListener) {
        this.applyClickListener = onApplyClickListener
    }

    /**
     * This is declared above the init block so that it exists before init registers it, because
     * Kotlin runs initializers in source order. It reads applyClickListener only when clicked, so
     * a listener set after construction still takes effect.
     */
    private val replyClickListener = android.view.View.OnClickListener {
        if (adapterPosition == RecyclerView.NO_POSITION) return@OnClickListener
        applyClickListener?.onApplyReplyClick(adapterPosition)
    }

    init {
        replyFrame.setOnClickListener(replyClickListener)
        llReply.setOnClickListener(replyClickListener)
    }

    override fun bindData(item: JsonObject) {
        val b = Gson().fromJson(item, Apply::class.java)
        ViewUtils.headView(context, b.userAvatar, b.userId, ivHead)
        ivAttention.visibility = if (b.attention) View.VISIBLE else View.GONE
        ViewUtils.textView(tvName, b.userName)
        ViewUtils.textView(tvTime, TimeUtils.getFormattedTime(b.createTime))
        ViewUtils.approveProgress(context, tvStatus, b.applyStatus)
        var approveList = b.approveList
        ViewUtils.showApplyWaitToApprove(approveList, b, tvWait)
        ViewUtils.textView(tvContent, b.content)
        imageContent.attachImages(b.getImagesData(), columns = 3)
        // Holds only approvals whose status is not WAIT and feeds the opinion adapter below.
        val applyApproves = ArrayList<ApplyApprove>()
        // On this path the reply view shows and the execute view is hidden.
        if (approveList.isEmpty()) {
            rlApproveOpinion.visibility = View.GONE
            llExecute.visibility = View.GONE
            llReply.visibility = View.VISIBLE
        } else {
            approveList.filterTo(applyApproves){it.approveStatus != ApproveEnum.WAIT.name}
            // Only the first entry decides whether opinions show. For example, statuses [WAIT, X]
            // hide the section, while [X, WAIT] show it and list only X.
            if (approveList[0].approveStatus == ApproveEnum.WAIT.name) {
                rlApproveOpinion.visibility = View.GONE
            } else {
                rlApproveOpinion.visibility = View.VISIBLE
                val layoutManager = LinearLayoutManager(context)
                rvApproveOpinion.layoutManager = layoutManager
                rvApproveOpinion.adapter = ApproveOpinionAdapter(context, applyApproves)
            }

            // The current user's WAIT entry shows the execute view and ends the loop; otherwise
            // llReply shows.
            for (it in approveList) {
                if (it.userId == AuthManager.getUserInfo(context).userId && it.approveStatus == ApproveEnum.WAIT.name) {
                    llExecute.visibility = View.VISIBLE
                    llReply.visibility = View.GONE
                    break

                } else {
                    llExecute.visibility = View.GONE
                    llReply.visibility = View.VISIBLE
                }
            }
        }



        // A new listener is set on every bind, so the approve click always reports the item bound
        // here.
        approveFrame.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                applyClickListener?.let {
                    it.onApproveClick(b)
                }
            }
        })
        // The cast requires commentNum to be a non-null Int.
        ViewUtils.replyCount(context,b.commentNum as Int,mTvReply,mReplyTv)

        // Opens the detail screen with applyId and the row position at click time.
        itemView.setOnClickListener {
           ApplyDetailActivity.start(context, b.applyId,adapterPosition)
        }

    }
}

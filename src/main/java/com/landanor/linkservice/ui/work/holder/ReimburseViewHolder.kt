/*
 * Renders one reimbursement request in a list row, working from a JsonObject that bindData parses
 * into a Reimburse each time the holder is bound. The parsed object fills the header, status text,
 * content, a 3-by-3 image grid, the approval-opinion panel, and a choice between the execute bar
 * and the reply bar. Tapping the row starts ReimburseDetailActivity itself, whereas approve and
 * reply taps are passed to the OnReimburseClickListener given through setOnReimburseClickListener.
 * Because holders are reused, each bind sets all visibilities and item-bound handlers again.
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
import com.landanor.linkservice.pojo.work.ApproveEnum
import com.landanor.linkservice.pojo.work.Reimburse
import com.landanor.linkservice.pojo.work.ReimburseApprove
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder
import com.landanor.linkservice.ui.work.detail.ReimburseDetailActivity
import com.landanor.linkservice.ui.work.fragment.ApproveOpinionAdapter
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.view.ImageRecyclerView

class ReimburseViewHolder(val context: Context, itemView: View) : AbstractRecyclerViewHolder<JsonObject>(itemView) {

    private val ivHead = itemView.findViewById<ImageView>(R.id.iv_head)
    private val ivAttention = itemView.findViewById<ImageView>(R.id.iv_attention)
    private val ivApproveFlag = itemView.findViewById<ImageView>(R.id.iv_approve_flag)

    private val tvName = itemView.findViewById<TextView>(R.id.tv_name)
    private val tvTime = itemView.findViewById<TextView>(com.landanor.common.imagepreviewer.R.id.tv_time)
    private val tvStatus = itemView.findViewById<TextView>(R.id.tv_status)
    private val tvWait = itemView.findViewById<TextView>(R.id.tv_wait)

    private val tvContent = itemView.findViewById<TextView>(R.id.tv_content)

    private val imageContent = itemView.findViewById<ImageRecyclerView>(R.id.image_content)

    private val rlApproveOpinion = itemView.findViewById<RelativeLayout>(R.id.rl_approve_opinion)
    private val rvApproveOpinion = itemView.findViewById<RecyclerView>(R.id.rv_approve_opinion)

    private val llExecute = itemView.findViewById<LinearLayout>(R.id.ll_execute)
    val mTvReply = itemView.findViewById<TextView>(R.id.tv_reply)
    private val approveLayout = itemView.findViewById<FrameLayout>(R.id.layout_approve)
    val mReplyTv = itemView.findViewById<TextView>(R.id.reply_tv)

    private val llReply = itemView.findViewById<LinearLayout>(R.id.ll_reply)
    private val replyFrame = itemView.findViewById<FrameLayout>(R.id.layout_reply)

    /**
     * No receiver exists until setOnReimburseClickListener is called; approve and reply taps
     * before that are silently ignored.
     */
    private var reimburseClickListener: OnReimburseClickListener? = null

    /**
     * The listener is looked up at tap time rather than captured here, so it is fine to set it
     * after the holder is built. A tap that arrives while the row has no adapter position is
     * ignored, so NO_POSITION never reaches the receiver.
     */
    private val replyClickListener = View.OnClickListener {
        if (adapterPosition == RecyclerView.NO_POSITION) return@OnClickListener
        reimburseClickListener?.onReimburseReplyClick(adapterPosition)
    }

    /**
     * The reply targets are wired only once, because their handler depends on the position at tap
     * time and not on the bound item.
     */
    init {
        replyFrame.setOnClickListener(replyClickListener)
        llReply.setOnClickListener(replyClickListener)
    }


    override fun bindData(item: JsonObject) {
        // Each bind parses a fresh object, and the lambdas registered further down capture it,
        // which keeps the snapshot, approve and detail actions tied to the current item.
        val reimburse = Gson().fromJson(item, Reimburse::class.java)

        ViewUtils.headView(context, reimburse.userAvatar, reimburse.userId, ivHead)

        ivAttention.visibility = if (reimburse.attention) View.VISIBLE else View.GONE

        ViewUtils.textView(tvName, reimburse.userName)
        ViewUtils.textView(tvTime, TimeUtils.getFormattedTime(reimburse.createTime))
        ViewUtils.approveProgress(context, tvStatus, reimburse.reimburseStatus)

        val approveList = reimburse.approveList
        ViewUtils.showReimburseWaitToApprove(approveList, reimburse, tvWait)

        ViewUtils.textView(tvContent, reimburse.content)

        imageContent.attachImages(reimburse.getImagesData(), 3, 3, null, false)

        ivApproveFlag.setOnClickListener {
            ViewUtils.readDetail(context, reimburse.getSnapShot())
        }

        // Gathers just the non-WAIT entries, keeping the order of approveList, as input for
        // ApproveOpinionAdapter.
        val approvedList = ArrayList<ReimburseApprove>()

        // The opinion panel and both action bars get a value in every path, so a reused holder
        // shows nothing left over from its previous item.
        if (approveList.isEmpty()) {
            rlApproveOpinion.visibility = View.GONE
            llExecute.visibility = View.GONE
            llReply.visibility = View.VISIBLE
        } else {
            for (approve in approveList) {
                if (approve.approveStatus != ApproveEnum.WAIT.name) {
                    approvedList.add(approve)
                }
            }
            // Only the first entry controls the panel: [non-WAIT, non-WAIT] shows it with two
            // opinions, while [WAIT, non-WAIT] hides it even though approvedList holds one entry.
            if (approveList[0].approveStatus == ApproveEnum.WAIT.name) {
                rlApproveOpinion.visibility = View.GONE
            } else {
                rlApproveOpinion.visibility = View.VISIBLE
                val layoutManager = LinearLayoutManager(context)
                rvApproveOpinion.layoutManager = layoutManager
                rvApproveOpinion.adapter = ApproveOpinionAdapter(context, approvedList)
            }

            // The current user's WAIT entry shows the execute bar and ends the loop; otherwise the
            // reply bar shows. When the list is empty, the execute bar hides and the reply bar
            // shows.
            for (approve in approveList) {
                // Worked case: for [current user non-WAIT, current user WAIT] the first pass shows
                // the reply bar and the second switches to the execute bar and breaks; a matching
                // userId alone is not enough without WAIT status.
                if (approve.userId == AuthManager.getUserInfo(context).userId && approve.approveStatus == ApproveEnum.WAIT.name) {
                    llExecute.visibility = View.VISIBLE
                    llReply.visibility = View.GONE
                    break
                } else {
                    llExecute.visibility = View.GONE
                    llReply.visibility = View.VISIBLE
                }
            }
        }

        approveLayout.setOnClickListener {
            reimburseClickListener?.onApproveClick(reimburse)
        }


        val commentNum = reimburse.commentNum
        ViewUtils.replyCount(context, commentNum, mTvReply, mReplyTv)

        // The reimburseId and the adapterPosition at tap time go to the detail screen.
        itemView.setOnClickListener {
            ReimburseDetailActivity.start(context, reimburse.reimburseId, adapterPosition)
        }
    }

    fun setOnReimburseClickListener(onReimburseClickListener: OnReimburseClickListener) {
        this.reimburseClickListener = onReimburseClickListener
    }

    /**
     * The owner implements this: onApproveClick gets the parsed Reimburse of the tapped row, and
     * onReimburseReplyClick gets a position already checked against NO_POSITION.
     */
    interface OnReimburseClickListener {
        fun onApproveClick(item: Reimburse)

        fun onReimburseReplyClick(adapterPosition: Int)
    }
}

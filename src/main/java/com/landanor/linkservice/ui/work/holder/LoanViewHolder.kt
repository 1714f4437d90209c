/*
 * Binds one loan request, given as a raw JsonObject, into a list row by parsing it into a Loan on
 * every bindData call and filling the header, status, content, images, approval-opinion panel and
 * action bars from it. The row itself opens LoanDetailActivity directly, while approve and reply
 * clicks go to an OnLoanClickListener that the owner sets after construction. Because rows are
 * recycled, bindData resets every visibility and item-specific click handler for each item.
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
import com.landanor.linkservice.pojo.work.Loan
import com.landanor.linkservice.pojo.work.LoanApprove
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder
import com.landanor.linkservice.ui.work.detail.LoanDetailActivity
import com.landanor.linkservice.ui.work.fragment.ApproveOpinionAdapter
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.view.ImageRecyclerView

class LoanViewHolder(val context: Context, itemView: View) : AbstractRecyclerViewHolder<JsonObject>(itemView) {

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
     * Both reply targets share this listener, which reads clickListener when the click happens, so
     * setOnLoanClickListener may be called at any time after construction. Clicks while the row
     * has no adapter position, such as during removal, are dropped instead of passing NO_POSITION
     * (-1) on.
     */
    private val replyClickListener = View.OnClickListener {
        if (adapterPosition == RecyclerView.NO_POSITION) return@OnClickListener
        clickListener?.onLoanReplyClick(adapterPosition)
    }


    /**
     * Null until setOnLoanClickListener runs; until then approve and reply clicks do nothing.
     */
    private var clickListener: OnLoanClickListener? = null


    /**
     * Attached once here because they need only the position at click time, unlike the bindData
     * handlers, which capture the bound Loan.
     */
    init {
        replyFrame.setOnClickListener(replyClickListener)
        llReply.setOnClickListener(replyClickListener)
    }

    override fun bindData(item: JsonObject) {
        // A new Loan is parsed on each bind, and the click lambdas below close over it, so they
        // always act on the item most recently bound to this holder.
        val loan = Gson().fromJson(item, Loan::class.java)

        ViewUtils.headView(context, loan.userAvatar, loan.userId, ivHead)

        ivAttention.visibility = if (loan.attention) View.VISIBLE else View.GONE

        ViewUtils.textView(tvName, loan.userName)
        ViewUtils.textView(tvTime, TimeUtils.getFormattedTime(loan.createTime))
        ViewUtils.approveProgress(context, tvStatus, loan.loanStatus)

        val approveList = loan.approveList
        ViewUtils.showLoanWaitToApprove(approveList, loan, tvWait)

        ViewUtils.textView(tvContent, loan.content)

        imageContent.attachImages(loan.getImagesData(), 3, 3, null, false)

        ivApproveFlag.setOnClickListener {
            ViewUtils.readDetail(context, loan.getSnapShot())
        }

        // Holds only entries whose status is not WAIT, in their original order, for the opinion
        // panel.
        val approvedList = ArrayList<LoanApprove>()

        // Every branch sets the panel and both action bars, so nothing from an earlier item shown
        // by this recycled holder stays visible.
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
            // Only the first entry decides whether the panel shows: statuses [non-WAIT, WAIT] give
            // one approved entry and a visible panel, while [WAIT, non-WAIT] also give one entry
            // but keep the panel hidden.
            if (approveList[0].approveStatus == ApproveEnum.WAIT.name) {
                rlApproveOpinion.visibility = View.GONE
            } else {
                rlApproveOpinion.visibility = View.VISIBLE
                val layoutManager = LinearLayoutManager(context)
                rvApproveOpinion.layoutManager = layoutManager
                rvApproveOpinion.adapter = ApproveOpinionAdapter(context, approvedList)
            }

            // The current user's WAIT entry shows the execute bar and ends the loop; otherwise the
            // reply bar shows. When approveList is empty, the execute bar is hidden and the
            // reply bar shows.
            for (approve in approveList) {
                // Trace: entries [another user non-WAIT, current user WAIT] first show the reply
                // bar, then the second entry switches to the execute bar and stops; if the current
                // user has no WAIT entry, the last pass leaves the reply bar showing.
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
            clickListener?.onApproveClick(loan)
        }

        val commentNum = loan.commentNum
        ViewUtils.replyCount(context, commentNum, mTvReply, mReplyTv)

        itemView.setOnClickListener {
            LoanDetailActivity.start(context, loan.loanId, adapterPosition)
        }
    }


    fun setOnLoanClickListener(onLoanClickListener: OnLoanClickListener) {
        this.clickListener = onLoanClickListener
    }

    /**
     * The holder's owner implements this: approve clicks receive the parsed Loan of the row, and
     * reply clicks receive a position already checked against NO_POSITION.
     */
    interface OnLoanClickListener {
        fun onApproveClick(item: Loan)

        fun onLoanReplyClick(adapterPosition: Int)
    }
}

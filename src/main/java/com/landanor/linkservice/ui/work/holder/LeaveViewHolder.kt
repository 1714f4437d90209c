/*
 * Binds one leave request, delivered as a raw JsonObject, into a list row. bindData converts the
 * object with Gson into a Leave, fills the header, status and content views, and then uses
 * approveList to choose what to show: a list of approval opinions, an execute row for the
 * signed-in approver, or a reply row. Only entries whose status is not WAIT go into the opinion
 * list, and that list is shown only when the first approver has left WAIT. Reply taps from two
 * views and approve taps go to an OnLeaveClickListener, and a tap on the row opens
 * LeaveDetailActivity.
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
import com.landanor.linkservice.pojo.work.Leave
import com.landanor.linkservice.pojo.work.LeaveApprove
import com.landanor.linkservice.pojo.work.LeaveReasonEnum
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder
import com.landanor.linkservice.ui.work.detail.LeaveDetailActivity
import com.landanor.linkservice.ui.work.fragment.ApproveOpinionAdapter
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.view.ImageRecyclerView

class LeaveViewHolder constructor(val context: Context, itemView: View) : AbstractRecyclerViewHolder<JsonObject>(itemView) {

    /**
     * Null until setOnLeaveClickListener runs. Both click handlers read it when tapped, so it can
     * be set after construction.
     */
    private var leaveClickListener: OnLeaveClickListener? = null
    private val ivHead = itemView.findViewById(R.id.iv_head) as ImageView
    private val ivAttention = itemView.findViewById(R.id.iv_attention) as ImageView
    private val ivApproveFlag = itemView.findViewById(R.id.iv_approve_flag) as ImageView
    private val tvName = itemView.findViewById(R.id.tv_name) as TextView
    private val tvTime = itemView.findViewById(R.id.tv_time) as TextView
    private val tvStatus = itemView.findViewById(R.id.tv_status) as TextView
    private val tvWait = itemView.findViewById(R.id.tv_wait) as TextView
    private val tvLeaveType = itemView.findViewById(R.id.tv_leave_type) as TextView
    private val tvContent = itemView.findViewById(R.id.tv_content) as TextView
    private val imageContent = itemView.findViewById(R.id.image_content) as ImageRecyclerView
    private val rlApproveOpinion = itemView.findViewById(R.id.rl_approve_opinion) as RelativeLayout
    private val rvApproveOpinion = itemView.findViewById(R.id.rv_approve_opinion) as RecyclerView
    private val llExecute = itemView.findViewById(R.id.ll_execute) as LinearLayout
    private val flApprove = itemView.findViewById(R.id.fl_approve) as FrameLayout
    private val flReply = itemView.findViewById(R.id.fl_reply) as FrameLayout
    private val llReply = itemView.findViewById(R.id.ll_reply) as LinearLayout
    /**
     * Public so code outside the holder can reach the two reply views, which bindData fills
     * together through ViewUtils.replyCount.
     */
    val mTvReply = itemView.findViewById(R.id.tv_reply) as TextView
    val mReplyTv: TextView = itemView.findViewById(R.id.reply_tv) as TextView

    /**
     * Shared by flReply and llReply, so a tap on either view sends the same onLeaveReplyClick with
     * the current adapter position.
     */
    private val replyClickListener = View.OnClickListener {
        if (adapterPosition == RecyclerView.NO_POSITION) return@OnClickListener
        if (leaveClickListener != null) {
            leaveClickListener!!.onLeaveReplyClick(adapterPosition)
        }
    }

    init {
        flReply.setOnClickListener(replyClickListener)
        llReply.setOnClickListener(replyClickListener)
    }

    override fun bindData(item: JsonObject) {
        val bean = Gson().fromJson<Leave>(item, Leave::class.java)
        ViewUtils.headView(context, bean.userAvatar, bean.userId, ivHead)
        ivAttention.visibility = if (bean.attention) View.VISIBLE else View.GONE
        ViewUtils.textView(tvName, bean.userName)
        ViewUtils.textView(tvTime, TimeUtils.getFormattedTime(bean.createTime))
        ViewUtils.approveProgress(context, tvStatus, bean.leaveStatus)
        val approveList = bean.approveList
        ViewUtils.showLeaveWaitToApprove(approveList, bean, tvWait)
        // Enum valueOf throws IllegalArgumentException if leaveType is not exactly a
        // LeaveReasonEnum constant name.
        ViewUtils.textView(tvLeaveType, LeaveReasonEnum.valueOf(bean.leaveType).reasonString)
        ViewUtils.textView(tvContent, bean.content)
        imageContent.attachImages(bean.getImagesData(), columns = 3)
        // Set again on each bind, so the tap opens the snapShot of the item most recently bound.
        ivApproveFlag.setOnClickListener { ViewUtils.readDetail(context, bean.snapShot) }
        // Built fresh on each bind and filled with the non-WAIT approvals only. For example, with
        // three approvers where only the first has acted, it holds one entry.
        val data = ArrayList<LeaveApprove>()
        // With no approvers, the opinion block is hidden and both loops are skipped. In that case
        // the execute row is hidden and the reply row shows.
        if (approveList.isEmpty()) {
            rlApproveOpinion.visibility = View.GONE
            llExecute.visibility = View.GONE
            llReply.visibility = View.VISIBLE
        } else {
            for (approve in approveList) {
                if (approve.approveStatus != ApproveEnum.WAIT.name) {
                    data.add(approve)
                }
            }
            // The decision looks only at the first entry. If entries are [WAIT, acted], the block
            // stays hidden even though data holds one approval.
            if (approveList[0].approveStatus == ApproveEnum.WAIT.name) {
                rlApproveOpinion.visibility = View.GONE
            } else {
                rlApproveOpinion.visibility = View.VISIBLE
                // A new layout manager and ApproveOpinionAdapter are created on every bind, so a
                // recycled row never shows the previous item's opinions.
                val manager = LinearLayoutManager(context)
                rvApproveOpinion.layoutManager = manager
                rvApproveOpinion.adapter = ApproveOpinionAdapter(context, data)
            }

            // The current user's WAIT entry shows the execute row and ends the loop; otherwise
            // the reply row shows. The user is fetched again for each entry.
            for (approve in approveList) {
                // Traced example: the signed-in user is second of three approvers and in WAIT. The
                // first pass sets the reply row visible, then the second pass switches to the
                // execute row and stops. If the user is not among the WAIT entries, the last pass
                // leaves the reply row showing.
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
        // Hands the whole Leave from this bind to the listener. It is wired on every bind,
        // whichever row ended up visible.
        flApprove.setOnClickListener {
            if (leaveClickListener != null) {
                leaveClickListener!!.onApproveClick(bean)
            }
        }
        val commentNum = bean.commentNum
        ViewUtils.replyCount(context, commentNum, mTvReply, mReplyTv)
        // Captures this bind's leaveId. adapterPosition is read only when the row is tapped.
        itemView.setOnClickListener { LeaveDetailActivity.start(context, bean.leaveId, adapterPosition) }
    }

    fun setOnLeaveClickListener(onLeaveClickListener: OnLeaveClickListener) {
        this.leaveClickListener = onLeaveClickListener
    }

    /**
     * The reply callback gets only a position, while the approve callback gets the parsed Leave
     * itself.
     */
    interface OnLeaveClickListener {
        fun onLeaveReplyClick(adapterPosition: Int)

        fun onApproveClick(item: Leave)
    }
}

/*
 * Drives a RecyclerView for a leave request's detail page, with the request at position 0 and its
 * replies in the rows after it. setModel must run before addAll or any binding, because both read
 * the lateinit mLeaveBean. addAll appends replies and writes the total comment count into that
 * same Leave, so the header text and the "no reply" placeholder follow it. When the user taps the
 * delete icon on a reply they wrote, its commentId is passed out through onDeleteCommentClick.
 */
package com.landanor.linkservice.ui.work.detail.adapter

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.work.ApproveEnum
import com.landanor.linkservice.pojo.work.Leave
import com.landanor.linkservice.pojo.work.LeaveApprove
import com.landanor.linkservice.pojo.work.LeaveReasonEnum
import com.landanor.linkservice.pojo.work.ReplyBean
import com.landanor.linkservice.ui.work.fragment.ApproveOpinionAdapter
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.view.ImageRecyclerView

/**
 * Description: 请假
 */
class LeaveDetailAdapter(val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object

    /**
     * Lateinit: any read before setModel throws, and addAll mutates this object's commentNum in
     * place.
     */
    private lateinit var mLeaveBean: Leave
    /**
     * Kept in display order; index i is shown at adapter position i + 1.
     */
    private val replies = mutableListOf<ReplyBean>()

    // Position 0 is the header, so reply items are shifted by one
    private fun toDataIndex(position: Int): Int {
        // For example, position 3 maps to replies[2]; position 0 must never reach here.
        return position - 1
    }

    /**
     * Appends rather than replaces, so paging calls accumulate. The count is stored as given, not
     * derived from replies.size, and the full refresh redraws the header with it.
     */
    fun addAll(item: List<ReplyBean>, count: Int) {
        replies.addAll(item)
        mLeaveBean.commentNum = count
        notifyDataSetChanged()
    }

    /**
     * Only replies are emptied, so getItemCount drops to 1. The header keeps the old commentNum
     * until addAll or setModel sets it again.
     */
    fun clear() {
        replies.clear()
        notifyDataSetChanged()
    }

    /**
     * 1 marks the header and 0 marks a reply; these values must match the branches in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            1
        } else {
            0
        }
    }

    /**
     * The extra one is the header, which is present even with no replies.
     */
    override fun getItemCount(): Int {
        return replies.size + 1
    }

    /**
     * Dispatch goes by holder class, which onCreateViewHolder ties to the view type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            holder.bindData(mLeaveBean)
        } else if (holder is ViewHolder) {
            val dataIndex = toDataIndex(position)
            val bean = replies[dataIndex]
            holder.bindData(bean)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder? = null
        when (viewType) {
            0 -> {
                holder = ViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.item_chat_reply, parent, false)
                )
            }
            1 -> {
                holder = HeaderViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.layout_work_leave_detail, parent, false)
                )
            }
        }
        // Throws if viewType is neither 0 nor 1; getItemViewType yields only those two values.
        return holder!!
    }

    /**
     * Replaces the header data and rebinds every row.
     */
    fun setModel(leave: Leave) {
        this.mLeaveBean = leave
        notifyDataSetChanged()
    }

    /**
     * Receives the commentId of the reply to delete; while this is null, delete taps do nothing.
     */
    var onDeleteCommentClick: ((Long) -> Unit)? = null

    fun setOnLeaveDetailClickListener(
        onDeleteCommentClick: (Long) -> Unit
    ) {
        this.onDeleteCommentClick = onDeleteCommentClick
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val mIvHead = itemView.findViewById<ImageView>(R.id.iv_head)
        private val mIvAttention = itemView.findViewById<ImageView>(R.id.iv_attention)
        private val approveFlagIv = itemView.findViewById<ImageView>(R.id.iv_approve_flag)
        private val mTvName = itemView.findViewById<TextView>(R.id.tv_name)
        private val mTvTime = itemView.findViewById<TextView>(R.id.tv_time)
        private val mTvStatus = itemView.findViewById<TextView>(R.id.tv_status)
        private val mTvWait = itemView.findViewById<TextView>(R.id.tv_wait)
        private val mTvLeaveType = itemView.findViewById<TextView>(R.id.tv_leave_type)
        private val mTvContent = itemView.findViewById<TextView>(R.id.tv_content)
        private val mImageContent = itemView.findViewById<ImageRecyclerView>(R.id.image_content)
        private val mRvApproveOpinion = itemView.findViewById<RecyclerView>(R.id.rv_approve_opinion)
        private val mRlApproveOpinion =
            itemView.findViewById<RelativeLayout>(R.id.rl_approve_opinion)
        private val mRlNoReply = itemView.findViewById<RelativeLayout>(R.id.rl_no_reply)
        private val mTvReplyNum = view.findViewById<TextView>(R.id.tv_reply_num)

        /**
         * Fills the header from the Leave. Because holders are reused, every view whose visibility
         * depends on the data is set explicitly on each bind.
         */
        fun bindData(leave: Leave) {
            val userId: Int = leave.userId
            val userAvatar: String = leave.userAvatar
            val content = leave.content
            val userName = leave.userName
            val createTime = leave.createTime // 创建时间
            val status = leave.leaveStatus
            val leaveType = leave.leaveType
            val approveVoList: List<LeaveApprove> = leave.approveList
            ViewUtils.headView(context, userAvatar, userId, mIvHead)
            mIvAttention.visibility = if (leave.attention) View.VISIBLE else View.GONE
            ViewUtils.textView(mTvName, userName)
            ViewUtils.textView(mTvTime, TimeUtils.getFormattedTime(createTime))
            ViewUtils.approveProgress(context, mTvStatus, status)
            ViewUtils.showLeaveWaitToApprove(approveVoList, leave, mTvWait)
            // valueOf throws IllegalArgumentException unless leaveType exactly matches a
            // LeaveReasonEnum constant name.
            ViewUtils.textView(
                mTvLeaveType,
                LeaveReasonEnum.valueOf(leaveType).reasonString
            )

            // Both start hidden on every bind; the opinion section is decided again below.
            mRlApproveOpinion.visibility = View.GONE
            mImageContent.visibility = View.GONE
            ViewUtils.textView(mTvContent, content)
            mImageContent.attachImages(leave.getImagesData())
            approveFlagIv.setOnClickListener {
                ViewUtils.readDetail(
                    context,
                    leave.snapShot
                )
            }

            // Keeps every approval whose status is not WAIT, in list order. The section is shown
            // only when the first entry is not WAIT. For example, statuses [done, WAIT] show one
            // opinion, while [WAIT, done] hide the section entirely.
            val approveList = mutableListOf<LeaveApprove>()
            if (approveVoList.isNotEmpty()) {
                approveVoList.forEach {
                    if (it.approveStatus != ApproveEnum.WAIT.name) {
                        approveList.add(it)
                    }
                }

                if (approveVoList[0].approveStatus != ApproveEnum.WAIT.name) {
                    mRlApproveOpinion.visibility = View.VISIBLE
                    // A new layout manager and adapter are created on each bind, so no state is
                    // carried over from a recycled row.
                    val layoutManager = LinearLayoutManager(context)
                    mRvApproveOpinion.layoutManager = layoutManager
                    mRvApproveOpinion.adapter = ApproveOpinionAdapter(context, approveList)
                } else {
                    mRlApproveOpinion.visibility = View.GONE
                }
            } else {
                mRlApproveOpinion.visibility = View.GONE
            }


            val replyNumStr = context.resources.getString(R.string.str_reply_num)
            // str_reply_num is a format string that takes commentNum as its argument.
            val replyNum = String.format(replyNumStr, leave.commentNum)
            mTvReplyNum.text = replyNum

            // Depends only on commentNum, not on how many replies are loaded.
            if (leave.commentNum == 0) {
                mRlNoReply.visibility = View.VISIBLE
            } else {
                mRlNoReply.visibility = View.GONE
            }
        }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val mHeadIv = view.findViewById<ImageView>(R.id.head_iv)
        private val mAttentionIv = view.findViewById<ImageView>(R.id.attention_iv)
        private val mNameTv = view.findViewById<TextView>(R.id.name_tv)
        private val mTimeTv = view.findViewById<TextView>(R.id.time_tv)
        private val mDeleteIv = view.findViewById<ImageView>(R.id.delete_iv)
        private val mReplyTv = view.findViewById<TextView>(R.id.reply_tv)

        /**
         * Fills one reply row; the delete icon depends on the currently logged-in user.
         */
        fun bindData(bean: ReplyBean) {
            ViewUtils.headView(context, bean.userAvatar, bean.userId, mHeadIv)
            mAttentionIv.visibility = if (bean.attention) View.VISIBLE else View.GONE
            ViewUtils.textView(mNameTv, bean.userName)
            ViewUtils.textView(mTimeTv, TimeUtils.getFormattedTime(bean.commentTime))
            ViewUtils.textView(mReplyTv, bean.comment)

            // Only the author of a reply may delete it
            if (bean.userId == AuthManager.getUserInfo(context).userId) {
                // The listener is reattached on each bind, so it captures this row's commentId
                // even after the view is recycled.
                mDeleteIv.visibility = View.VISIBLE
                mDeleteIv.setOnClickListener {
                    onDeleteCommentClick?.invoke(
                        bean.commentId
                    )
                }
            } else {
                // The listener from an earlier bind stays attached, but the icon cannot be tapped
                // while it is GONE.
                mDeleteIv.visibility = View.GONE
            }
        }
    }
}

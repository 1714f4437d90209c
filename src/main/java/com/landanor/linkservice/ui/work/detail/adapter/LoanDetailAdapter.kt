/*
 * Shows a loan's detail as a list whose first row is a header built from a Loan and whose other
 * rows are replies. setModel must supply the Loan before addAll or any binding, since both read
 * the lateinit loanBean. addAll also stores the total comment count on that Loan, and the header
 * displays it. View type 1 is the header at position 0, type 0 is every reply row, and reply
 * positions are shifted down by one to index replies. Reply rows owned by the signed-in user show
 * a delete icon that passes the comment id to whatever listener is set when it is tapped.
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
import com.landanor.linkservice.pojo.work.Loan
import com.landanor.linkservice.pojo.work.LoanApprove
import com.landanor.linkservice.pojo.work.ReplyBean
import com.landanor.linkservice.ui.work.fragment.ApproveOpinionAdapter
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.view.ImageRecyclerView

class LoanDetailAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val replies = mutableListOf<ReplyBean>()

    /**
     * Appends rather than replaces, so repeated loads accumulate; call clear first to reload from
     * scratch. The count goes to loanBean.commentNum, not replies.size, so the header can show a
     * total larger than the rows loaded so far.
     */
    fun addAll(item: List<ReplyBean>, count: Int) {
        replies.addAll(item)
        loanBean.commentNum = count
        notifyDataSetChanged()
    }

    fun clear() {
        replies.clear()
        notifyDataSetChanged()
    }

    /**
     * Both branches give replies.size + 1, the extra row being the header; e.g. 3 replies give 4
     * rows, and an empty list still shows the header alone.
     */
    override fun getItemCount(): Int {
        return if (replies.isEmpty()) {
            1
        } else {
            replies.size + 1
        }
    }

    fun setModel(loan: Loan) {
        loanBean = loan
        notifyDataSetChanged()
    }

    /**
     * These type values must match onCreateViewHolder: 1 inflates the loan header layout and 0 the
     * reply layout.
     */
    override fun getItemViewType(position: Int): Int = if (position == 0) 1 else 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            holder.bindData(loanBean)
        } else if (holder is ViewHolder) {
            // With the header taking position 0, position 2 reads replies[1].
            holder.bindData(replies[position.toReplyIndex()])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_chat_reply, parent, false))
            1 -> HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_work_loan_detail, parent, false))
            else -> throw NullPointerException()
        }
    }

    // Position 0 is the header, so replies start at position 1
    private fun Int.toReplyIndex(): Int {
        return this - 1
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val headIv = view.findViewById<ImageView>(R.id.head_iv)
        private val attentionIv = view.findViewById<ImageView>(R.id.attention_iv)
        private val nameTv = view.findViewById<TextView>(R.id.name_tv)
        private val timeTv = view.findViewById<TextView>(R.id.time_tv)
        private val deleteIv = view.findViewById<ImageView>(R.id.delete_iv)
        private val replyTv = view.findViewById<TextView>(R.id.reply_tv)

        fun bindData(reply: ReplyBean) {
            ViewUtils.headView(context, reply.userAvatar, reply.userId, headIv)
            attentionIv.visibility = if (reply.attention) View.VISIBLE else View.GONE
            ViewUtils.textView(nameTv, reply.userName)
            ViewUtils.textView(timeTv, TimeUtils.getFormattedTime(reply.commentTime))
            ViewUtils.textView(replyTv, reply.comment)
            // Holders are recycled, so the else branch must hide the icon again, or a reused row
            // would keep a delete button for another user's comment.
            if (reply.userId == AuthManager.getUserInfo(context).userId) {
                deleteIv.visibility = View.VISIBLE
                deleteIv.setOnClickListener {
                    // The listener is read at tap time, so one set after binding still applies; if
                    // none is set, the tap does nothing.
                    onDeleteCommentClick?.invoke(reply.commentId)
                }
            } else {
                deleteIv.visibility = View.GONE
            }
        }

    }

    /**
     * Single slot written by both setters below, so the later call wins.
     */
    private var deleteCommentListener: ((Long) -> Unit)? = null
    /**
     * Assigned only by setModel; reading it before that throws.
     */
    private lateinit var loanBean: Loan

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val headIv = itemView.findViewById<ImageView>(R.id.head_iv)
        private val attentionIv = itemView.findViewById<ImageView>(R.id.iv_attention)
        private val approveFlagIv = itemView.findViewById<ImageView>(R.id.iv_approve_flag)
        private val nameTv = itemView.findViewById<TextView>(R.id.tv_name)
        private val timeTv = itemView.findViewById<TextView>(R.id.tv_time)
        private val statusTv = itemView.findViewById<TextView>(R.id.tv_status)
        private val waitTv = itemView.findViewById<TextView>(R.id.tv_wait)
        private val contentTv = itemView.findViewById<TextView>(R.id.tv_content)
        private val imageContent = itemView.findViewById<ImageRecyclerView>(R.id.image_content)
        private val approveOpinionRv = itemView.findViewById<android.support.v7.widget.RecyclerView>(R.id.rv_approve_opinion)
        private val approveOpinionLayout = itemView.findViewById<RelativeLayout>(R.id.rl_approve_opinion)
        private val noReplyLayout = itemView.findViewById<RelativeLayout>(R.id.rl_no_reply)
        private val replyNumTv = view.findViewById<TextView>(R.id.tv_reply_num)

        fun bindData(loan: Loan) {
            // 头像
            ViewUtils.headView(context, loan.userAvatar, loan.userId, headIv)
            // 关注标识
            attentionIv.visibility = if (loan.attention) View.VISIBLE else View.GONE
            // 用户名
            ViewUtils.textView(nameTv, loan.userName)
            // 时间
            ViewUtils.textView(timeTv, TimeUtils.getFormattedTime(loan.createTime))
            // 状态
            ViewUtils.approveProgress(context, statusTv, loan.loanStatus)
            // 等待审批人
            ViewUtils.showLoanWaitToApprove(
                loan.approveList,
                loan,
                waitTv
            )
            // 审核意见
            approveOpinionLayout.visibility = View.GONE
            // 图片
            imageContent.visibility = View.GONE
            // 内容
            ViewUtils.textView(contentTv, loan.content)
            imageContent.attachImages(loan.getImagesData())

            approveFlagIv.setOnClickListener {
                ViewUtils.readDetail(context, loan.getSnapShot())
            }
            // Keeps every approval whose status is not WAIT, in list order, for the opinion list.
            val opinionList = ArrayList<LoanApprove>()
            if (loan.approveList.isNotEmpty()) {
                for (item in loan.approveList) {
                    if (item.approveStatus != ApproveEnum.WAIT.name) {
                        opinionList.add(item)
                    }
                }
                // Visibility depends on the first approver alone: with statuses [a non-WAIT value,
                // WAIT] one opinion is shown, while [WAIT, a non-WAIT value] hides the section
                // even though one opinion was collected.
                if (loan.approveList[0].approveStatus != ApproveEnum.WAIT.name) {
                    approveOpinionLayout.visibility = View.VISIBLE
                    // A new layout manager and adapter are set on each bind, replacing whatever a
                    // recycled header still held.
                    val manager = LinearLayoutManager(context)
                    approveOpinionRv.layoutManager = manager
                    approveOpinionRv.adapter = ApproveOpinionAdapter(context, opinionList)
                } else {
                    approveOpinionLayout.visibility = View.GONE
                }
            } else {
                approveOpinionLayout.visibility = View.GONE
            }
            // The loan's comment total is filled into the str_reply_num format string.
            val replyNumStr = context.resources.getString(R.string.str_reply_num)
            replyNumTv.text = String.format(replyNumStr, loan.commentNum)
            // The no-reply placeholder follows commentNum as set by addAll or the model, not the
            // number of reply rows loaded.
            if (loan.commentNum == 0) {
                noReplyLayout.visibility = View.VISIBLE
            } else {
                noReplyLayout.visibility = View.GONE
            }

        }
    }

    fun setOnDeleteCommentClick(onListener: ((Long) -> Unit)?) {
        this.deleteCommentListener = onListener
    }

    /**
     * Same effect as setOnDeleteCommentClick, but it cannot clear the listener because it does not
     * accept null.
     */
    fun setOnLoanDetailClickListener(onDeleteCommentClick: (Long) -> Unit) {
        this.deleteCommentListener = onDeleteCommentClick
    }

    /**
     * Reply rows read the listener through this getter at tap time.
     */
    val onDeleteCommentClick: ((Long) -> Unit)?
        get() = deleteCommentListener

    companion object
}

/*
 * Displays one reimbursement as a header row at adapter position 0, followed by a list of reply
 * comments. The header model is set with setModel, and replies are appended with addAll. setModel
 * must run before addAll or any bind, because both read the lateinit header model. Rows with view
 * type 1 use HeaderViewHolder and rows with type 0 use ViewHolder. Delete taps on the current
 * user's own comments are passed out through the onDeleteCommentClick callback with the comment
 * id.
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
import com.landanor.linkservice.pojo.work.Reimburse
import com.landanor.linkservice.pojo.work.ReimburseApprove
import com.landanor.linkservice.pojo.work.ReplyBean
import com.landanor.linkservice.ui.work.fragment.ApproveOpinionAdapter
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.view.ImageRecyclerView

/**
 * 报销详情 adapter：header + 评论列表
 */
class ReimburseDetailAdapter(val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Replies in display order; a reply's index here is one less than its adapter position.
     */
    private val replies = mutableListOf<ReplyBean>()
    /**
     * Throws if read before setModel, and both addAll and the header bind read it.
     */
    private lateinit var reimburseBean: Reimburse

    // position 0 is the header
    private fun toListIndex(i: Int): Int {
        // Shifts past the header row, so adapter position 3 maps to replies[2].
        return i - 1
    }

    /**
     * Appends rather than replaces, then sets the header's commentNum from count, so the header
     * shows the given total instead of the loaded list size.
     */
    fun addAll(item: List<ReplyBean>,count:Int) {
        replies.addAll(item)
        reimburseBean.commentNum = count
        notifyDataSetChanged()
    }

    /**
     * Leaves the header model and its commentNum unchanged.
     */
    fun clear() {
        replies.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // The extra row is the header, so an empty reply list still yields one row.
        return replies.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            // These type codes must match the branches in onCreateViewHolder.
            return 1
        }
        return 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            holder.bindData(reimburseBean)
        } else if (holder is ViewHolder) {
            val bean = replies[toListIndex(position)]
            holder.bindData(bean)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder? = when (viewType) {
            0 -> ViewHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.item_chat_reply, parent, false)
            )
            1 -> HeaderViewHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.layout_work_reimburse_detail, parent, false)
            )
            else -> null
        }
        // getItemViewType returns only 0 or 1, so the null branch is not reached from this
        // adapter.
        return holder!!
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val headIv = view.findViewById<ImageView>(R.id.head_iv)

        private val attentionIv = view.findViewById<ImageView>(R.id.attention_iv)

        private val nameTv = view.findViewById<TextView>(R.id.name_tv)

        private val timeTv = view.findViewById<TextView>(R.id.time_tv)

        private val deleteIv = view.findViewById<ImageView>(R.id.delete_iv)

        private val replyTv = view.findViewById<TextView>(R.id.reply_tv)

        fun bindData(bean: ReplyBean) {
            ViewUtils.headView(context, bean.userAvatar, bean.userId, headIv)
            attentionIv.visibility = if (bean.attention) View.VISIBLE else View.GONE
            ViewUtils.textView(nameTv, bean.userName)
            ViewUtils.textView(timeTv, TimeUtils.getFormattedTime(bean.commentTime))
            ViewUtils.textView(replyTv, bean.comment)

            // Shows the delete icon only on comments written by the logged-in user. The listener
            // is set on each bind because holders are recycled between comments.
            if (bean.userId == AuthManager.getUserInfo(context).userId) {
                deleteIv.visibility = View.VISIBLE
                deleteIv.setOnClickListener {
                    // Does nothing while no callback has been set.
                    onDeleteCommentClick?.invoke(bean.commentId)
                }
            } else {
                deleteIv.visibility = View.GONE
            }
        }
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val headIv = itemView.findViewById<ImageView>(R.id.iv_head)
        private val attentionIv = itemView.findViewById<ImageView>(R.id.iv_attention)
        private val approveFlagIv = itemView.findViewById<ImageView>(R.id.iv_approve_flag)
        private val nameTv = itemView.findViewById<TextView>(R.id.tv_name)
        private val timeTv = itemView.findViewById<TextView>(R.id.tv_time)
        private val statusTv = itemView.findViewById<TextView>(R.id.tv_status)
        private val waitTv = itemView.findViewById<TextView>(R.id.tv_wait)
        private val contentTv = itemView.findViewById<TextView>(R.id.tv_content)
        private val imageContent = itemView.findViewById<ImageRecyclerView>(R.id.image_content)
        private val approveOpinionRv = itemView.findViewById<RecyclerView>(R.id.rv_approve_opinion)
        private val approveOpinionLayout = itemView.findViewById<RelativeLayout>(R.id.rl_approve_opinion)
        private val noReplyLayout = itemView.findViewById<RelativeLayout>(R.id.rl_no_reply)
        private val replyNumTv = view.findViewById<TextView>(R.id.tv_reply_num)

        fun bindData(model: Reimburse) {
            ViewUtils.headView(context, model.userAvatar, model.userId, headIv)

            attentionIv.visibility = if (model.attention) View.VISIBLE else View.GONE

            ViewUtils.textView(nameTv, model.userName)

            ViewUtils.textView(timeTv, TimeUtils.getFormattedTime(model.createTime))

            ViewUtils.approveProgress(context, statusTv, model.reimburseStatus)

            val approveList = model.approveList
            ViewUtils.showReimburseWaitToApprove(approveList, model, waitTv)
            // Resets both views on every bind so a recycled header doesn't keep the last model's
            // state.
            approveOpinionLayout.visibility = View.GONE
            imageContent.visibility = View.GONE

            ViewUtils.textView(contentTv, model.content)
            // 图片
            imageContent.attachImages(model.getImagesData())

            // 批阅详情
            approveFlagIv.setOnClickListener {
                ViewUtils.readDetail(context, model.getSnapShot())
            }
            // Collects the approvals whose status is not WAIT, keeping their original order.
            val list = mutableListOf<ReimburseApprove>()
            if (approveList.isNotEmpty()) {
                for (approve in approveList) {
                    if (approve.approveStatus != ApproveEnum.WAIT.name) {
                        list.add(approve)
                    }
                }
                // Only the first entry decides whether opinions are shown. For example, statuses
                // [PASS, WAIT] show one opinion. Statuses [WAIT, PASS] hide the section even
                // though the list holds one entry.
                if (approveList[0].approveStatus != ApproveEnum.WAIT.name) {
                    // 显示
                    approveOpinionLayout.visibility = View.VISIBLE
                    val manager = LinearLayoutManager(context)
                    approveOpinionRv.layoutManager = manager
                    approveOpinionRv.adapter = ApproveOpinionAdapter(context, list)
                } else {
                    approveOpinionLayout.visibility = View.GONE
                }
            } else {
                approveOpinionLayout.visibility = View.GONE
            }

            // 评论数
            val string = context.resources.getString(R.string.str_reply_num)
            // The string resource is used as a format pattern, so a commentNum of 5 is substituted
            // into its placeholder.
            val s = String.format(string, model.commentNum)
            replyNumTv.text = s
            // The empty state follows the model's commentNum, not how many replies are loaded.
            if (model.commentNum == 0) {
                noReplyLayout.visibility = View.VISIBLE
            } else {
                noReplyLayout.visibility = View.GONE
            }
        }
    }
    /**
     * Receives the commentId of the comment whose delete icon was tapped.
     */
    var onDeleteCommentClick: ((Long) -> Unit)? = null

    fun setOnReimburseDetailClickListener(onDeleteCommentClick: ((Long) -> Unit)) {
        this.onDeleteCommentClick = onDeleteCommentClick
    }

    /**
     * Replaces the header model and redraws every row. It must be called before addAll.
     */
    fun setModel(model: Reimburse) {
        this.reimburseBean = model
        notifyDataSetChanged()
    }

    companion object
}

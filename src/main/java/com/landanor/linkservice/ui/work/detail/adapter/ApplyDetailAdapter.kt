/*
 * Shows one apply and its replies in a single RecyclerView. Position 0 is a header built from the
 * Apply given to setModel, and each later position maps to the replies list shifted down by one.
 * setModel must run before any binding or addAll, because applyBean is lateinit and both the
 * header binding and addAll use it. addAll appends replies and stores the total comment count on
 * the model, which the header uses for its reply-count text and empty-state view. Taps on delete
 * for the current user's own replies are passed to onDeleteCommentClick with the comment id.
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
import com.landanor.linkservice.pojo.work.Apply
import com.landanor.linkservice.pojo.work.ApplyApprove
import com.landanor.linkservice.pojo.work.ApproveEnum
import com.landanor.linkservice.pojo.work.ReplyBean
import com.landanor.linkservice.ui.work.fragment.ApproveOpinionAdapter
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.view.ImageRecyclerView

class ApplyDetailAdapter(val context: Context) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder: the
     * header is 1 and each reply row is 0.
     */
    private val HEAD_VIEW = 1
    private val NORMAL_VIEW = 0
    private lateinit var applyBean: Apply
    var onDeleteCommentClick: ((commentId: Long) -> Unit)? = null
    private val replies = mutableListOf<ReplyBean>()
    /**
     * Turns an adapter position into a replies index, since the header takes position 0; for
     * example, position 3 reads replies[2].
     */
    private fun toDataIndex(position: Int) = position - 1
    /**
     * Appends instead of replacing, so repeated calls build up the list. The count is stored on
     * the model as given, separately from replies.size.
     */
    fun addAll(item: List<ReplyBean>, count: Int) {
        replies.addAll(item)
        applyBean.commentNum = count
        notifyDataSetChanged()
    }

    /**
     * Clears only the backing list and does not notify, so the RecyclerView keeps showing the old
     * rows until a later notifying call such as addAll or setModel.
     */
    fun clear() = replies.clear()


    override fun getItemCount(): Int {
        // Adds one row for the header, so an empty replies list still gives a count of 1.
        return replies.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0)
            return HEAD_VIEW
        return NORMAL_VIEW
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            holder.bindData(applyBean)
        } else if (holder is ViewHolder) {
            val bean = replies[toDataIndex(position)]
            holder.bindData(bean)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder? = null
        when (viewType) {
            NORMAL_VIEW -> {
                val view =
                        LayoutInflater.from(context)
                                .inflate(R.layout.item_chat_reply, parent, false)
                holder = ViewHolder(view)
            }
            HEAD_VIEW -> {
                val view =
                        LayoutInflater.from(context)
                                .inflate(R.layout.layout_work_apply_detail, parent, false)
                holder = HeaderViewHolder(view)
            }

            else -> {
            }
        }
        // Only the two known view types create a holder; any other type leaves holder null and the
        // non-null assertion throws.
        return holder!!
    }

    /**
     * Replaces any earlier listener, the same as assigning onDeleteCommentClick directly.
     */
    fun setOnApplyDetailClickListener(body: (commentId: Long) -> Unit) {
        this.onDeleteCommentClick = body
    }

    fun setModel(apply: Apply) {
        applyBean = apply
        notifyDataSetChanged()
    }


    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val headIv: ImageView = view.findViewById(R.id.head_iv)
        private val attentionIv: ImageView = view.findViewById(R.id.attention_iv)
        private val nameTv: TextView = view.findViewById(R.id.name_tv)
        private val timeTv: TextView = view.findViewById(R.id.time_tv)
        private val deleteIv: ImageView = view.findViewById(R.id.delete_iv)
        private val replyTv: TextView = view.findViewById(R.id.reply_tv)

        fun bindData(bean: ReplyBean) {
            //给控件赋值
            ViewUtils.headView(context, bean.userAvatar, bean.userId, headIv)
            attentionIv.visibility = if (bean.attention) View.VISIBLE else View.GONE
            ViewUtils.textView(nameTv, bean.userName)
            ViewUtils.textView(timeTv, TimeUtils.getFormattedTime(bean.commentTime))
            ViewUtils.textView(replyTv, bean.comment)
            // The delete icon is shown only when the reply's author matches the signed-in user
            // from AuthManager. The click listener is set at bind time, so a reused holder reports
            // the commentId of the reply it currently shows.
            if (bean.userId == AuthManager.getUserInfo(context).userId) {
                deleteIv.visibility = View.VISIBLE
                deleteIv.setOnClickListener {
                    onDeleteCommentClick?.invoke(bean.commentId)
                }
            } else
                deleteIv.visibility = View.GONE
        }

    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        //头部数据
        private val headIv: ImageView = itemView.findViewById(R.id.iv_head)
        private val attentionIv: ImageView = itemView.findViewById(R.id.iv_attention)
        private val nameTv: TextView = itemView.findViewById(R.id.tv_name)
        private val timeTv: TextView = itemView.findViewById(R.id.tv_time)
        private val statusTv: TextView = itemView.findViewById(R.id.tv_status)
        private val waitTv: TextView = itemView.findViewById(R.id.tv_wait)
        private val contentTv: TextView = itemView.findViewById(R.id.tv_content)
        private val imageContent: ImageRecyclerView = itemView.findViewById(R.id.image_content)
        //审批意见
        private val approveOpinionRv: RecyclerView = itemView.findViewById(R.id.rv_approve_opinion)
        private val approveOpinionRl: RelativeLayout = itemView.findViewById(R.id.rl_approve_opinion)
        private val noReplyRl: RelativeLayout = itemView.findViewById(R.id.rl_no_reply)
        private val replyNumTv: TextView = view.findViewById(R.id.tv_reply_num)
        fun bindData(model: Apply) {
            ViewUtils.headView(context, model.userAvatar, model.userId, headIv)
            attentionIv.visibility = if (model.attention) View.VISIBLE else View.GONE
            ViewUtils.textView(nameTv, model.userName)
            ViewUtils.textView(timeTv, TimeUtils.getFormattedTime(model.createTime))

            ViewUtils.approveProgress(context, statusTv, model.applyStatus)
            //有没有轮到我审批
            val approveList = model.approveList
            // 轮到我审批
            ViewUtils.showApplyWaitToApprove(approveList, model, waitTv)
            //内容
            approveOpinionRl.visibility = View.GONE
            imageContent.visibility = View.GONE
            ViewUtils.textView(contentTv, model.content)
            imageContent.attachImages(model.getImagesData())

            //获取审批意见列表
            val approvesList = mutableListOf<ApplyApprove>()
            // Collects every approver whose status is not WAIT, but the opinion section is shown
            // only if the first approver has left WAIT. So statuses [non-WAIT, WAIT, WAIT] show
            // one opinion, while [WAIT, non-WAIT] hide the section even though a later entry is
            // done.
            if (approveList.isNotEmpty()) {
                for (approve in approveList) {
                    if (approve.approveStatus != ApproveEnum.WAIT.name) {
                        approvesList.add(approve)
                    }
                }
                if (approveList[0].approveStatus != ApproveEnum.WAIT.name) {
                    approveOpinionRl.visibility = View.VISIBLE
                    // Each header bind creates a new layout manager and a new
                    // ApproveOpinionAdapter for the current opinions.
                    val linearLayoutManager = LinearLayoutManager(context)
                    approveOpinionRv.layoutManager = linearLayoutManager
                    approveOpinionRv.adapter = ApproveOpinionAdapter(context, approvesList)
                } else {
                    approveOpinionRl.visibility = View.GONE
                }
            }else{
                approveOpinionRl.visibility = View.GONE
            }
            // Fills the str_reply_num format with commentNum, which addAll overwrites, not with
            // the number of replies loaded so far.
            val format = context.resources.getString(R.string.str_reply_num)
            val s = String.format(format, model.commentNum)
            replyNumTv.text = s
            //没有评论时显示空布局
            if (model.commentNum == 0) {
                noReplyRl.visibility = View.VISIBLE
            } else {
                noReplyRl.visibility = View.GONE
            }
        }
    }

    companion object {

    }
}

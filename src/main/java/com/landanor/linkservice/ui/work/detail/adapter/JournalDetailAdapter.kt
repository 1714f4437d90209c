/*
 * Renders a journal detail screen in a RecyclerView, with row 0 built from the Journal given to
 * setModel and each later row built from one ReplyBean in an internal list that addAll fills.
 * getItemViewType picks the header or reply type, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder maps adapter positions back into the reply list by subtracting one.
 * setModel must run before addAll or any binding, because the journal field is lateinit. Reply
 * rows show a delete icon only on the signed-in user's own replies, and tapping it hands that
 * reply's commentId to the callback.
 */
package com.landanor.linkservice.ui.work.detail.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.work.Journal
import com.landanor.linkservice.pojo.work.JournalEnum
import com.landanor.linkservice.pojo.work.ReplyBean
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.view.ImageRecyclerView

/**
 * Shows a journal as the first (header) row, followed by its replies.
 */
class JournalDetailAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Assigned only in setModel; reading it earlier, as addAll or binding row 0 do, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var journalBean: Journal

    /**
     * Kept in arrival order; adapter position p reads replies[p - 1].
     */
    private val replies: ArrayList<ReplyBean> = ArrayList()

    /**
     * Null means delete taps do nothing; set it directly or through
     * setOnJournalDetailClickListener.
     */
    var onDeleteCommentClick: ((Long) -> Unit)? = null

    // The header occupies position 0, so replies are shifted by one
    private fun toReplyPosition(position: Int): Int {
        return position - 1
    }

    /**
     * Appends instead of replacing, so callers clear() first to reload. count overwrites the
     * journal's commentNum, so the header total follows count rather than replies.size; appending
     * 10 replies with count 25 shows 25.
     */
    fun addAll(item: List<ReplyBean>, count: Int) {
        replies.addAll(item)
        journalBean.commentNum = count
        notifyDataSetChanged()
    }

    fun clear() {
        // The journal stays, so the item count drops to 1 and the header is still shown.
        replies.clear()
        notifyDataSetChanged()
    }

    // 1 = journal header, 0 = reply
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 1 else 0
    }

    override fun getItemCount(): Int {
        // With no replies this is still 1, the header row.
        return replies.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                holder.bindData(journalBean)
            }
            is ViewHolder -> {
                // Position 3, for example, reads replies[2].
                val reply = replies[toReplyPosition(position)]
                holder.bindData(reply)
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Must match the values returned by getItemViewType.
            0 -> {
                val view = LayoutInflater.from(this.context).inflate(R.layout.item_chat_reply, parent, false)
                ViewHolder(view)
            }
            1 -> {
                val view = LayoutInflater.from(this.context).inflate(R.layout.layout_work_journal_detail, parent, false)
                HeaderViewHolder(view)
            }
            else -> throw KotlinNullPointerException()
        }
    }

    fun setModel(journal: Journal) {
        journalBean = journal
        notifyDataSetChanged()
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val headIv: ImageView = itemView.findViewById(2131296574)

        private val attentionIv: ImageView = itemView.findViewById(R.id.iv_attention)

        private val nameTv: TextView = itemView.findViewById(2131297042)

        private val timeTv: TextView = itemView.findViewById(R.id.tv_time)

        private val typeTv: TextView = itemView.findViewById(R.id.type_tv)

        private val contentTv: TextView = itemView.findViewById(R.id.content_tv)

        private val imagesView: ImageRecyclerView = itemView.findViewById(R.id.image_content)

        private val noReplyLayout : RelativeLayout = itemView.findViewById(R.id.rl_no_reply)
        private val replyNumTv : TextView = itemView.findViewById(R.id.tv_reply_num)
        fun bindData(model: Journal) {
            ViewUtils.headView(context, model.userAvatar, model.userId, headIv)
            attentionIv.visibility = if (model.attention) View.VISIBLE else View.GONE
            ViewUtils.textView(nameTv, model.userName)
            ViewUtils.textView(timeTv, TimeUtils.getFormattedTime(model.createTime))
            // valueOf throws IllegalArgumentException when diaryType names no JournalEnum
            // constant.
            ViewUtils.textView(typeTv, JournalEnum.valueOf(model.diaryType).typeString)
            ViewUtils.textView(contentTv, model.content)
            imagesView.attachImages(model.getImagesData())
            // The string resource is a format pattern that receives commentNum.
            val string = context.resources.getString(R.string.str_reply_num)
            val format = String.format(string, model.commentNum)
            replyNumTv.text = format
            // Follows commentNum, not the reply list, so the empty-state layout reflects the count
            // last passed to addAll.
            if(model.commentNum == 0){
                noReplyLayout.visibility = View.VISIBLE
            }else{
                noReplyLayout.visibility = View.GONE
            }
        }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val headIv: ImageView = itemView.findViewById(R.id.head_iv)
        private val attentionIv: ImageView = itemView.findViewById(R.id.attention_iv)
        private val nameTv: TextView = itemView.findViewById(R.id.name_tv)
        private val timeTv: TextView = itemView.findViewById(R.id.time_tv)
        private val deleteIv: ImageView = itemView.findViewById(R.id.delete_iv)
        private val replyTv: TextView = itemView.findViewById(R.id.reply_tv)

        fun bindData(bean: ReplyBean) {
            ViewUtils.headView(context, bean.userAvatar, bean.userId, headIv)
            attentionIv.visibility = if (bean.attention) View.VISIBLE else View.GONE
            ViewUtils.textView(nameTv, bean.userName)
            ViewUtils.textView(timeTv, TimeUtils.getFormattedTime(bean.commentTime))
            ViewUtils.textView(replyTv, bean.comment)
            // Only the author of a reply may delete it
            if (bean.userId == AuthManager.getUserInfo(context).userId) {
                deleteIv.visibility = View.VISIBLE
                // The listener is set again on every bind, so a recycled holder reports the
                // commentId of the reply it currently shows.
                deleteIv.setOnClickListener { onDeleteCommentClick?.invoke(bean.commentId) }
            }else {
                deleteIv.visibility = View.GONE
            }
        }
    }

    /**
     * Has the same effect as assigning onDeleteCommentClick directly.
     */
    fun setOnJournalDetailClickListener(onDeleteCommentClick: (commentId: Long) -> Unit) {
        this.onDeleteCommentClick = onDeleteCommentClick
    }

    companion object
}

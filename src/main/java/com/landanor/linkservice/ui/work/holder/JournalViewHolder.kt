/*
 * Binds one journal entry, delivered as a raw JsonObject, into a list row. bindData converts the
 * object with Gson into a Journal and writes its fields into child views that are looked up once,
 * when the holder is created. A tap on the reply area goes to an OnJournalClickListener supplied
 * through setOnJournalClickListener, and a tap anywhere else on the row opens
 * JournalDetailActivity for the entry's diaryId.
 */
package com.landanor.linkservice.ui.work.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.work.Journal
import com.landanor.linkservice.pojo.work.JournalEnum
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder
import com.landanor.linkservice.ui.work.detail.JournalDetailActivity
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.view.ImageRecyclerView

class JournalViewHolder constructor(val context: Context, itemView: View) : AbstractRecyclerViewHolder<JsonObject>(itemView) {

    private val ivHead: ImageView = itemView.findViewById(R.id.iv_head) as ImageView
    private val ivAttention: ImageView = itemView.findViewById(R.id.iv_attention) as ImageView
    private val tvName: TextView = itemView.findViewById(R.id.tv_name) as TextView
    private val tvTime: TextView = itemView.findViewById(R.id.tv_time) as TextView
    private val tvType: TextView = itemView.findViewById(R.id.tv_type) as TextView
    private val tvContent: TextView = itemView.findViewById(R.id.tv_content) as TextView
    private val imageContent: ImageRecyclerView = itemView.findViewById(R.id.image_content) as ImageRecyclerView
    private val tvReply: TextView = itemView.findViewById(R.id.tv_reply) as TextView
    private val llReply: LinearLayout = itemView.findViewById(R.id.ll_reply) as LinearLayout
    private val replyClickListener = View.OnClickListener {
        // adapterPosition is NO_POSITION while the holder is not tied to an adapter item, so the
        // tap is dropped instead of reporting -1.
        if (adapterPosition == RecyclerView.NO_POSITION) return@OnClickListener
        if (journalClickListener != null) {
            journalClickListener!!.onJournalReplyClick(adapterPosition)
        }
    }

    /**
     * Null until setOnJournalClickListener runs. replyClickListener reads it at click time, so a
     * listener set after construction still takes effect.
     */
    private var journalClickListener: OnJournalClickListener? = null

    init {
        // Registered once here rather than in bindData. The listener looks up adapterPosition when
        // tapped, so it stays correct across rebinds.
        llReply.setOnClickListener(replyClickListener)
    }

    override fun bindData(item: JsonObject) {
        val bean = Gson().fromJson<Journal>(item, Journal::class.java)
        ViewUtils.headView(context, bean.userAvatar, bean.userId, ivHead)
        ivAttention.visibility = if (bean.attention) View.VISIBLE else View.GONE
        ViewUtils.textView(tvName, bean.userName)
        ViewUtils.textView(tvTime, TimeUtils.getFormattedTime(bean.createTime))
        // Enum valueOf needs diaryType to match a JournalEnum constant name exactly, and throws
        // IllegalArgumentException otherwise.
        ViewUtils.textView(tvType, JournalEnum.valueOf(bean.diaryType).typeString)
        ViewUtils.textView(tvContent, bean.content)
        imageContent.attachImages(bean.getImagesData(), columns = 3)
        val commentNum = bean.commentNum
        ViewUtils.replyCount(context, commentNum, tvReply)
        // Replaced on every bind, so the lambda captures the bean from the latest bind.
        // adapterPosition is read when the row is tapped, not when it is bound.
        itemView.setOnClickListener { JournalDetailActivity.start(context, bean.diaryId, adapterPosition) }
    }

    fun setOnJournalClickListener(onJournalClickListener: OnJournalClickListener) {
        this.journalClickListener = onJournalClickListener
    }

    /**
     * Gives outside code direct access to the reply count view that bindData fills through
     * ViewUtils.replyCount.
     */
    fun getMTvReply(): TextView {
        return tvReply
    }

    /**
     * The holder reports only the item's adapter position. Callers look up the data themselves.
     */
    interface OnJournalClickListener {
        fun onJournalReplyClick(adapterPosition: Int)
    }
}

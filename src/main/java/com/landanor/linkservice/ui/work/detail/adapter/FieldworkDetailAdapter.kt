/*
 * Feeds a RecyclerView with one header row that shows a single fieldwork record, followed by one
 * row per reply. setModel must run before any bind or addAll call, because both read the lateinit
 * record. addAll appends replies and overwrites the record's comment count, which drives the
 * header's reply total and its empty-reply panel. A tap on a reply's delete icon passes that
 * reply's comment id to onDeleteCommentClick.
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
import com.landanor.linkservice.pojo.Fieldwork
import com.landanor.linkservice.pojo.LabelDetail
import com.landanor.linkservice.pojo.work.ReplyBean
import com.landanor.linkservice.ui.common.LocationView
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.view.ImageRecyclerView

class FieldworkDetailAdapter(
        val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set only by setModel; reading it earlier throws UninitializedPropertyAccessException, so the
     * header cannot bind and addAll cannot run before a model exists.
     */
    private lateinit var mFieldworkBean: Fieldwork

    /**
     * Reply rows in display order; the reply at index i is shown at adapter position i + 1.
     */
    private val replies = mutableListOf<ReplyBean>()

    var onDeleteCommentClick: ((id: Long) -> Unit)? = null

    // The header occupies position 0, replies follow it
    private fun toDataPosition(displayPosition: Int) = displayPosition - 1

    /**
     * Appends rather than replaces, so duplicates are kept and paging can add batches. The count
     * comes from the caller, not from the list size: after 10 replies with count 25, the header
     * reads 25.
     */
    fun addAll(item: List<ReplyBean>, count: Int) {
        replies.addAll(item)
        mFieldworkBean.commentNum = count
        notifyDataSetChanged()
    }

    /**
     * Drops the replies but leaves the record and its comment count unchanged, so the header keeps
     * its last total.
     */
    fun clear() {
        replies.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // The extra row is the header, so an empty reply list still yields one row.
        return replies.size + 1
    }

    /**
     * Type 1 is the header and type 0 is a reply; these values must match the branches in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            1
        } else {
            0
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            holder.bindData(mFieldworkBean)
        } else if (holder is ViewHolder) {
            // Skips the header slot; for example, position 3 binds replies[2].
            val dataPosition = toDataPosition(position)
            val replyBean = replies[dataPosition]
            holder.bindData(replyBean)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val view = LayoutInflater.from(context)
                        .inflate(R.layout.item_chat_reply, parent, false)
                ViewHolder(view)
            }
            1 -> {
                HeaderViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.layout_work_fieldwork_detail, parent, false))
            }
            else -> {
                throw NullPointerException()
            }

        }

    }

    /**
     * Replaces the record shown in the header and rebinds every row.
     */
    fun setModel(fieldwork: Fieldwork) {
        this.mFieldworkBean = fieldwork

        notifyDataSetChanged()
    }

    /**
     * Same effect as assigning onDeleteCommentClick directly.
     */
    fun setOnFieldworkDetailClickListener(onDeleteCommentClick: (id: Long) -> Unit) {
        this.onDeleteCommentClick = onDeleteCommentClick
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val mIvHead = itemView.findViewById<ImageView>(R.id.head_iv)
        private val mIvAttention = itemView.findViewById<ImageView>(R.id.iv_attention)
        private val mTvName = itemView.findViewById<TextView>(R.id.tv_name)
        private val mTvTime = itemView.findViewById<TextView>(com.landanor.common.imagepreviewer.R.id.tv_time)
        private val mTvType = itemView.findViewById<TextView>(R.id.tv_type)
        private val mTvLabel = itemView.findViewById<TextView>(R.id.tv_label)
        private val mTvContent = itemView.findViewById<TextView>(R.id.tv_content)
        private val imageContent = itemView.findViewById<ImageRecyclerView>(R.id.image_content)
        private val mTvLocation = itemView.findViewById<LocationView>(R.id.tv_location)
        private val mRlNoReply = itemView.findViewById<RelativeLayout>(R.id.rl_no_reply)
        private val mTvReplyNum = view.findViewById<TextView>(R.id.tv_reply_num)

        fun bindData(model: Fieldwork) {
           // With no user, the avatar, follow icon and name keep whatever they showed before.
           model.user?.let {
               ViewUtils.headView(context, it.avatar, it.userId, mIvHead)
               mIvAttention.visibility = if(it.attention) View.VISIBLE else View.GONE
               ViewUtils.textView(mTvName, it.name)
           }
            ViewUtils.textView(mTvTime, TimeUtils.getFormattedTime(model.fieldworkTime))
            ViewUtils.textView(mTvType, model.labelName)

            // Each label becomes "name：content", joined by newlines with none after the last. Two
            // labels give "A：x\nB：y".
            val labelArray = model.getLabelList()
            if(labelArray.isEmpty()) {
                mTvLabel.visibility = View.GONE
            }else{
                mTvLabel.visibility = View.VISIBLE
                val labels = StringBuilder()
                labelArray.forEachIndexed { index, item: LabelDetail ->
                    labels.append(if(index != labelArray.size - 1) "${item.labelDetailName}：${item.labelDetailContent}\n" else "${item.labelDetailName}：${item.labelDetailContent}")
                }
                ViewUtils.textView(mTvLabel, labels.toString())
            }

            ViewUtils.textView(mTvContent, model.note)
            // Whether images carry a watermark comes from the company settings held by
            // AuthManager.
            imageContent.attachImages(model.getImageList(), watermark = AuthManager.getCompanySwitch(context).fieldWorkWaterMark)
            mTvLocation.setLocation(model.location, model.latitude, model.longitude)

            ViewUtils.textView(mTvLocation, model.location)
            val strReply = context.resources.getString(R.string.str_reply_num)
            // The count is the value last set by addAll, or the model's own count if addAll has
            // not run yet.
            val strResult = String.format(strReply, model.commentNum)
            mTvReplyNum.text = strResult
            // The empty-reply panel appears only when the count is exactly zero, whatever the
            // replies list holds.
            if(model.commentNum == 0){
                mRlNoReply.visibility = View.VISIBLE
            }else{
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

        fun bindData(bean: ReplyBean) {
            bean.user?.let {
                ViewUtils.headView(context, it.avatar, it.userId, mHeadIv)
                ViewUtils.textView(mNameTv, it.name)
                mAttentionIv.visibility = if(it.attention) View.VISIBLE else View.GONE
            }
            // Rows are recycled, so these views are cleared here; otherwise a reply without a user
            // would show the previous row's avatar and name.
            if (bean.user == null) {
                mHeadIv.setImageDrawable(null)
                mAttentionIv.visibility = View.GONE
                mNameTv.text = ""
            }

            ViewUtils.textView(mTimeTv, TimeUtils.getFormattedTime(bean.commentTime))

            ViewUtils.textView(mReplyTv, bean.comment)

            // Only the signed-in user's own replies offer deletion; all other replies hide the
            // icon.
            if (bean.userId == AuthManager.getUserInfo(context).userId) {
                mDeleteIv.visibility = View.VISIBLE
                // The listener is replaced on every bind so it captures this reply's id. The
                // callback is read from the adapter at click time, so assigning it later still
                // takes effect.
                mDeleteIv.setOnClickListener { this@FieldworkDetailAdapter.onDeleteCommentClick?.invoke(bean.fieldworkCommentId) }
            } else {
                mDeleteIv.visibility = View.GONE
            }
        }
    }

    companion object
}

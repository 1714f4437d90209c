/*
 * Binds one fieldwork entry of a work list. bindData parses the JsonObject into Fieldwork and
 * fills the user header only when a user is present. It then fills the time, the label name, a
 * multi-line label summary, the note, the images and the location. Reply taps go through
 * OnFieldworkClickListener with the position at click time, and a tap on the whole row opens
 * FieldworkDetailActivity.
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
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.Fieldwork
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder
import com.landanor.linkservice.ui.common.LocationView
import com.landanor.linkservice.ui.work.detail.FieldworkDetailActivity
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.view.ImageRecyclerView

class FieldworkViewHolder(val context: Context, itemView: View) : AbstractRecyclerViewHolder<JsonObject>(itemView) {
    private val ivHead: ImageView = itemView.findViewById(R.id.iv_head)
    private val ivAttention: ImageView = itemView.findViewById(R.id.iv_attention)
    private val tvName: TextView = itemView.findViewById(R.id.tv_name)
    private val tvTime: TextView = itemView.findViewById(R.id.tv_time)
    private val tvType: TextView = itemView.findViewById(R.id.tv_type)
    private val tvLabel: TextView = itemView.findViewById(R.id.tv_label)
    private val tvContent: TextView = itemView.findViewById(R.id.tv_content)
    private val imageContent: ImageRecyclerView = itemView.findViewById(R.id.image_content)
    private val locationView: LocationView = itemView.findViewById(R.id.lv_location)
    val mTvReply: TextView = itemView.findViewById(R.id.tv_reply)
    private val replyFrame: LinearLayout = itemView.findViewById(R.id.ll_reply)
    private var fieldworkClickListener: OnFieldworkClickListener? = null

    interface OnFieldworkClickListener {
        fun onFieldworkReplyClick(adapterPosition: Int)
    }

    fun setOnFieldWorkClickListener(onFieldworkClickListener: OnFieldworkClickListener) {
        this.fieldworkClickListener = onFieldworkClickListener
    }

    /**
     * This is declared above init so that it is already initialized when init registers it. It
     * looks up fieldworkClickListener only when clicked.
     */
    private val replyClickListener = android.view.View.OnClickListener {
        if (adapterPosition == RecyclerView.NO_POSITION) return@OnClickListener
        fieldworkClickListener?.onFieldworkReplyClick(adapterPosition)
    }

    init {
        replyFrame.setOnClickListener(replyClickListener)
    }

    override fun bindData(item: JsonObject) {
        val b = Gson().fromJson(item, Fieldwork::class.java)
        // When user is null, the avatar and name are cleared and the attention icon is hidden.
        b.user?.let {
            ViewUtils.headView(context, it.avatar, it.userId, ivHead)
            ivAttention.visibility = if (it.attention) View.VISIBLE else View.GONE
            ViewUtils.textView(tvName, it.name)
        }
        if (b.user == null) {
            ivHead.setImageDrawable(null)
            ivAttention.visibility = View.GONE
            tvName.text = ""
        }
        ViewUtils.textView(tvTime, TimeUtils.getFormattedTime(b.fieldworkTime))
        ViewUtils.textView(tvType, b.labelName)
        // With no label details, the summary view is hidden instead of showing empty text.
        if (b.getLabelList().isEmpty()) {
            tvLabel.visibility = View.GONE
        } else {
            tvLabel.visibility = View.VISIBLE
            // Writes one "name：content" line per label, using a full-width colon, with a newline
            // between lines but none after the last. For example, labels (A,1) and (B,2) give
            // "A：1\nB：2".
            val sb = StringBuilder()
            b.getLabelList().forEachIndexed { index, labelDetail ->
                sb.append("${labelDetail.labelDetailName}：${labelDetail.labelDetailContent}${if (index != b.getLabelList().size - 1) "\n" else ""}")

            }
            ViewUtils.textView(tvLabel, sb.toString())
        }
        ViewUtils.textView(tvContent, b.note)
        // Whether images carry a watermark follows the company switch fieldWorkWaterMark, read on
        // each bind.
        imageContent.attachImages(b.getImageList(), columns = 3, watermark = AuthManager.getCompanySwitch(context).fieldWorkWaterMark)
        locationView.setLocation(b.location, b.latitude, b.longitude)
        ViewUtils.textView(locationView,b.location)
        // Unlike the apply row, only mTvReply is passed here, and commentNum must be a non-null
        // Int for the cast to succeed.
        ViewUtils.replyCount(context,b.commentNum as Int,mTvReply)

        // Opens the detail screen with fieldworkId and the row position at click time.
        itemView.setOnClickListener {
            FieldworkDetailActivity.start(context, b.fieldworkId,adapterPosition)
        }

    }
}

/*
 * Helpers that bind work-item data to Android views. They map status strings to enum labels and
 * colors, format reply counts, put a fixed host in front of stored image and avatar paths, and
 * attach listeners that open the user page or the image previewer. Each method keeps no state and
 * writes straight into the views passed to it, showing or hiding them as the data requires, so
 * callers may use them in any order.
 */
package com.landanor.linkservice.utils

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import com.landanor.common.imagepreviewer.ImagePreviewActivity
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.work.Apply
import com.landanor.linkservice.pojo.work.ApplyApprove
import com.landanor.linkservice.pojo.work.ApproveEnum
import com.landanor.linkservice.pojo.work.ImageData
import com.landanor.linkservice.pojo.work.Leave
import com.landanor.linkservice.pojo.work.LeaveApprove
import com.landanor.linkservice.pojo.work.Loan
import com.landanor.linkservice.pojo.work.LoanApprove
import com.landanor.linkservice.pojo.work.Reimburse
import com.landanor.linkservice.pojo.work.ReimburseApprove
import com.landanor.linkservice.pojo.work.TaskEnum
import com.landanor.linkservice.utils.glide.ImageLoader
import com.landanor.linkservice.view.ItemGridView
import com.landanor.linkservice.view.imageselector.ImagesAdapter
import android.widget.ImageView

object ViewUtils {
    /**
     * Matches status against the enum constant names, not their display text. An unknown status
     * leaves the view's text and color untouched, so the view keeps whatever it showed before.
     */
    fun approveProgress(context: Context, tv: TextView, status: String) {
        var e: ApproveEnum? = null
        when (status) {
            ApproveEnum.APPROVING.name -> {
                tv.text = ApproveEnum.APPROVING.status
                e = ApproveEnum.APPROVING
            }
            ApproveEnum.PASS.name -> {
                tv.text = ApproveEnum.PASS.status
                e = ApproveEnum.PASS
            }
            ApproveEnum.REFUSED.name -> {
                tv.text = ApproveEnum.REFUSED.status
                e = ApproveEnum.REFUSED
            }
        }
        // Color is set only after a match, because e carries the color resource id that is
        // resolved through the context.
        if (e != null) {
            tv.setTextColor(ContextCompat.getColor(context, e.color))
        }
    }

    /**
     * Same mapping as approveProgress but over the four task states. An unmatched status again
     * leaves the view unchanged.
     */
    fun executeTask(context: Context, tv: TextView, status: String) {
        var e: TaskEnum? = null
        when (status) {
            TaskEnum.WAIT.name -> {
                tv.text = TaskEnum.WAIT.status
                e = TaskEnum.WAIT
            }
            TaskEnum.EXECUTING.name -> {
                tv.text = TaskEnum.EXECUTING.status
                e = TaskEnum.EXECUTING
            }
            TaskEnum.COMPLETED.name -> {
                tv.text = TaskEnum.COMPLETED.status
                e = TaskEnum.COMPLETED
            }
            TaskEnum.OVERDUE.name -> {
                tv.text = TaskEnum.OVERDUE.status
                e = TaskEnum.OVERDUE
            }
        }
        if (e != null) {
            tv.setTextColor(ContextCompat.getColor(context, e.color))
        }
    }

    /**
     * Loads the avatar as a circle from the fixed host followed by the stored path, so userAvatar
     * must be a path relative to that host. Tapping the avatar opens the user page for userId.
     */
    fun headView(context: Context, userAvatar: String, userId: Int, mIvHead: ImageView) {
        ImageLoader.displayCircleImage(context, "https://files.example$userAvatar", mIvHead)
        mIvHead.setOnClickListener(HeadClickListener(context, userId))
    }

    /**
     * Builds one string and writes it to every given view. With no views passed, nothing happens.
     */
    fun replyCount(context: Context, count: Int, vararg tv: TextView) {
        // A positive count fills the format resource, so 3 yields that format with 3 filled in.
        // Zero or a negative count falls back to the plain reply label.
        val replyCount: String = if (count > 0) {
            String.format(context.resources.getString(R.string.str_reply_num), count)
        } else {
            context.resources.getString(R.string.str_reply)
        }
        tv.forEach {
            it.text = replyCount
        }
    }

    /**
     * An empty list hides the grid. Otherwise the grid shows at most maxShowCount thumbnails, but
     * the previewer gets every original. With 12 images and the default 9, nine cells show, and
     * tapping cell 4 previews image 4 of all 12.
     */
    fun imageGridView(context: Context, gridView: ItemGridView, list: List<ImageData>, maxShowCount: Int = 9, watermark: Boolean = false) {
        if (list.isEmpty()) {
            gridView.visibility = View.GONE
            return
        }
        gridView.visibility = View.VISIBLE
        val thumbnailList = ArrayList<String>()
        val originalList = ArrayList<String>()
        // Only the thumbnails stop at maxShowCount. Positions still line up because both lists
        // follow the same item order.
        for ((i, item) in list.withIndex()) {
            if (i >= maxShowCount) {
                break
            }
            thumbnailList.add("https://files.example${item.thumbnailUrl}")
        }
        list.forEach {
            // When watermark is set, the preview uses the watermarked file instead of the
            // original.
            originalList.add("https://files.example${if (watermark) it.watermarkUrl else it.originalUrl}")
        }
        gridView.adapter = ImagesAdapter(context, thumbnailList.toTypedArray())
        gridView.setOnTouchInvalidPositionListener { false }
        gridView.onItemClickListener = ImageItemClickListener(context, originalList)
    }

    /**
     * Previews a single image by wrapping it in a one-item list opened at index 0.
     */
    fun readDetail(context: Context, url: String) {
        val list: ArrayList<String> = ArrayList()
        list.add("https://files.example${url}")
        ImagePreviewActivity.start(context, list, 0, R.drawable.default_picture)
    }

    /**
     * The text shows only while the item is still approving and has at least one approver. The
     * names of approvers in WAIT status are joined with no separator between the fixed prefix and
     * suffix, so waiting approvers X and Y give prefix, XY, suffix. If none are waiting, only the
     * prefix and suffix appear.
     */
    fun showApplyWaitToApprove(approveList: List<ApplyApprove>, item: Apply, mTvWait: TextView) {
        if (ApproveEnum.APPROVING.name == item.applyStatus && approveList.isNotEmpty()) {
            val builder: StringBuilder = StringBuilder("已提交，待")
            for (approve: ApplyApprove in approveList) {
                if (approve.approveStatus == ApproveEnum.WAIT.name) {
                    builder.append(approve.userName)
                }
            }
            builder.append("审批")
            mTvWait.visibility = View.VISIBLE
            mTvWait.text = builder
        } else {
            mTvWait.visibility = View.GONE
        }
    }

    /**
     * Same rule as the apply version, keyed on leaveStatus.
     */
    fun showLeaveWaitToApprove(approveList: List<LeaveApprove>, item: Leave, mTvWait: TextView) {
        if (ApproveEnum.APPROVING.name == item.leaveStatus && approveList.isNotEmpty()) {
            val builder: StringBuilder = StringBuilder("已提交，待")
            for (approve: LeaveApprove in approveList) {
                if (approve.approveStatus == ApproveEnum.WAIT.name) {
                    builder.append(approve.userName)
                }
            }
            builder.append("审批")
            mTvWait.visibility = View.VISIBLE
            mTvWait.text = builder
        } else {
            mTvWait.visibility = View.GONE
        }
    }

    /**
     * Same rule as the apply version, keyed on loanStatus.
     */
    fun showLoanWaitToApprove(approveList: List<LoanApprove>, item: Loan, mTvWait: TextView) {
        if (ApproveEnum.APPROVING.name == item.loanStatus && approveList.isNotEmpty()) {
            val builder: StringBuilder = StringBuilder("已提交，待")
            for (approve: LoanApprove in approveList) {
                if (approve.approveStatus == ApproveEnum.WAIT.name) {
                    builder.append(approve.userName)
                }
            }
            builder.append("审批")
            mTvWait.visibility = View.VISIBLE
            mTvWait.text = builder
        } else {
            mTvWait.visibility = View.GONE
        }
    }

    /**
     * Same rule as the apply version, keyed on reimburseStatus.
     */
    fun showReimburseWaitToApprove(approveList: List<ReimburseApprove>, item: Reimburse, mTvWait: TextView) {
        if (ApproveEnum.APPROVING.name == item.reimburseStatus && approveList.isNotEmpty()) {
            val builder: StringBuilder = StringBuilder("已提交，待")
            for (approve: ReimburseApprove in approveList) {
                if (approve.approveStatus == ApproveEnum.WAIT.name) {
                    builder.append(approve.userName)
                }
            }
            builder.append("审批")
            mTvWait.visibility = View.VISIBLE
            mTvWait.text = builder
        } else {
            mTvWait.visibility = View.GONE
        }
    }

    /**
     * Null, empty or whitespace-only text hides the view. Any other text is shown as given.
     */
    fun textView(tv: TextView, text: String?) {
        if (text.isNullOrBlank()) {
            tv.visibility = View.GONE
        } else {
            tv.visibility = View.VISIBLE
            tv.text = text
        }
    }
}

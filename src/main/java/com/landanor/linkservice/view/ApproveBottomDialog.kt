/*
 * Wraps a BottomAlertDialog that offers three fixed approval actions and turns the chosen label
 * back into a call on OnItemClickListener.
 */
package com.landanor.linkservice.view

import android.support.v4.app.FragmentManager

class ApproveBottomDialog{
    private val bottomDialog: BottomAlertDialog
    init {
        val arrayListOf = arrayListOf("更换审批人", "同意", "不同意")
        bottomDialog = BottomAlertDialog.newInstance(arrayListOf, "选择操作方式")
        bottomDialog.setOnStringSelectedListener {
            // Matches by exact label text, so these strings must stay identical to the list passed
            // to newInstance; the listener field is read at click time, so setOnItemClickListener
            // may be called after construction.
            when (it) {
                "更换审批人" -> {
                    mOnItemClickListener?.onChangeApproval()
                }
                "同意" -> {
                    mOnItemClickListener?.onAgreeApprove()
                }
                "不同意" -> {
                    mOnItemClickListener?.onDisagreeApprove()
                }
            }
        }

    }

    fun dismiss() {
        bottomDialog.dismiss()
    }

    fun show(manager: FragmentManager, tag: String) {
        bottomDialog.show(manager, tag)
    }

    private var mOnItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        mOnItemClickListener = onItemClickListener
    }

    interface OnItemClickListener {
        fun onChangeApproval()
        fun onDisagreeApprove()
        fun onAgreeApprove()
    }
}

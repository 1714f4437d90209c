/*
 * Bottom sheet offering share to a chat session, share to moments, or cancel. Callers register the
 * two share actions through the chainable onSessionClick and onMomentClick before showing it.
 * onViewCreated wires the three buttons, and each tap runs its callback, if one is set, and then
 * dismisses the sheet.
 */
package com.landanor.linkservice.weixin

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.landanor.linkservice.R

class ShareBottomFragment : BottomSheetDialogFragment() {

    private var sessionListener: (() -> Unit)? = null
    private var momentListener: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.layout_share_bottom_fragment, container, false)
        return rootView
    }


    /**
     * Returns this so both callbacks can be set in one chained expression.
     */
    fun onMomentClick(momentListener: () -> Unit): ShareBottomFragment {
        this.momentListener = momentListener
        return this
    }

    fun onSessionClick(sessionListener: () -> Unit): ShareBottomFragment {
        this.sessionListener = sessionListener
        return this
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }
        view.findViewById<TextView>(R.id.tv_session).setOnClickListener {
            sessionListener?.invoke()
            dismiss()
        }
        view.findViewById<TextView>(R.id.tv_moment).setOnClickListener {
            momentListener?.invoke()
            dismiss()
        }
    }
}

/*
 * A confirm dialog fragment with a message and two buttons. newInstance stores the message and
 * optional button labels in the arguments. onViewCreated puts each non-empty one into the layout
 * and otherwise keeps the layout's own text. Both buttons close the dialog; only the confirm
 * button then calls the listener given to setOnSureClickListener.
 */
package com.landanor.linkservice.view

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.landanor.linkservice.R

class SureOrCancelDialog : DialogFragment() {

    /**
     * Held only in this instance, not in the arguments, so a copy the system rebuilds from its
     * arguments has no listener and its confirm button only closes.
     */
    private var sureClickListener: (() -> Unit)? = null

    companion object {

        /**
         * Button labels are left to the layout's own text.
         */
        fun newInstance(message: String): SureOrCancelDialog {
            val dialog = SureOrCancelDialog()
            val bundle = Bundle()
            bundle.putString("message", message)
            dialog.arguments = bundle

            return dialog
        }

        fun newInstance(message: String, cancel: String, sure: String): SureOrCancelDialog {
            val dialog = SureOrCancelDialog()
            val bundle = Bundle()
            bundle.putString("message", message)
            bundle.putString("cancelText", cancel)
            bundle.putString("sureText", sure)
            dialog.arguments = bundle

            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Touching outside does not close the dialog, so it ends by a button or the back key.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dialog, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.apply {
            val message = this.getString("message")
            if (!message.isNullOrEmpty()) {
                view.findViewById<TextView>(R.id.tv_content_message).text = message
            }

            val cancelText = this.getString("cancelText")
            if (!cancelText.isNullOrEmpty()) {
                view.findViewById<TextView>(R.id.tv_cancel).text = cancelText
            }

            val sureText = this.getString("sureText")
            if (!sureText.isNullOrEmpty()) {
                view.findViewById<TextView>(R.id.tv_sure).text = sureText
            }
        }

        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
        view.findViewById<TextView>(R.id.tv_sure).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The dialog is dismissed before the listener runs, so the listener sees it
                // already closing.
                dismiss()
                sureClickListener?.invoke()

            }
        })
    }

    fun setOnSureClickListener(listener: () -> Unit) {
        this.sureClickListener = listener
    }
}

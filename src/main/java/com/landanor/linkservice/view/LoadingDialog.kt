/*
 * A dialog fragment with a loading layout whose progress image spins while the dialog is started.
 * The animation is loaded when the view is made, started on the progress image in onStart, and
 * cleared and dropped in onStop. Each start after a stop therefore runs a fresh animation. The
 * dialog has no title.
 */
package com.landanor.linkservice.view

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import com.landanor.linkservice.R

/**
 * 描述：网络请求中加载弹框
 *
 */
class LoadingDialog : DialogFragment() {

    private var progressAnimation: Animation? = null

    companion object {

        const val TAG = "LoadingDialog"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Touching outside does not close it; the back key is not blocked here.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.layout_loading_dialog, container, false)
        // Loaded per view creation. onStop releases it, and onStart loads it again after a stop.
        progressAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_dialog_progress_anim)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        if (progressAnimation == null) {
            progressAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_dialog_progress_anim)
        }
        progressAnimation?.apply {
            view!!.findViewById<ImageView>(R.id.iv_progress).startAnimation(this)
        }
    }

    override fun onStop() {
        super.onStop()

        // The image's animation is cleared before the reset, so the image stops running it before
        // it is dropped.
        view!!.findViewById<ImageView>(R.id.iv_progress).clearAnimation()

        progressAnimation?.reset()
        progressAnimation = null
    }
}

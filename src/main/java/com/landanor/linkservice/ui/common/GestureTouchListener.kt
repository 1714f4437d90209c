/*
 * Forwards every touch on a view to a GestureDetector and reports whether the detector consumed
 * it.
 */
package com.landanor.linkservice.ui.common

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

internal class GestureTouchListener(private val detector: GestureDetector) : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return detector.onTouchEvent(event)
    }
}

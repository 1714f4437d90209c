package com.landanor.linkservice.view.autoviewpager

import android.content.Context
import android.view.animation.Interpolator
import android.widget.Scroller

/**
 * A Scroller whose scrolls all last the duration set with setDuration; until one is set, the
 * duration each scroll asks for is kept.
 */
class CustomDurationScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {

    private var fixedDuration = 0

    fun setDuration(duration: Int) {
        fixedDuration = duration
    }

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        super.startScroll(startX, startY, dx, dy, if (fixedDuration > 0) fixedDuration else duration)
    }
}

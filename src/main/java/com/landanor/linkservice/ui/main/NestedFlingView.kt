/*
 * A NestedScrollView that, once armed with flingable(true), handles the next nested fling itself
 * by scrolling with the child's vertical velocity instead of using the default behaviour.
 */
package com.landanor.linkservice.ui.main

import android.content.Context
import android.support.v4.widget.NestedScrollView
import android.util.AttributeSet
import android.view.View

class NestedFlingView : NestedScrollView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var flingEnabled = false
    fun flingable(enable: Boolean) {
        flingEnabled = enable
    }

    override fun onNestedFling(target: View, velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        return if (flingEnabled) {
            fling(velocityY.toInt())
            // Arming lasts for one fling only; later flings go to the superclass until
            // flingable(true) is called again.
            flingEnabled = false
            true
        } else super.onNestedFling(target, velocityX, velocityY, consumed)
    }
}

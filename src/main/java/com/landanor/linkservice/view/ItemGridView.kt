/*
 * A GridView that grows to the full height of its rows instead of scrolling. A touch outside every
 * item can be handed to a listener, whose result decides whether the touch is consumed.
 */
package com.landanor.linkservice.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.GridView

/**
 * 描述：自定义GridView
 *
 */
class ItemGridView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null): GridView (context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // AT_MOST with a very large size lets the grid measure every row; the shift by 2 keeps the
        // size clear of the mode bits.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE shr 2, View.MeasureSpec.AT_MOST))
    }

    private var touchInvalidPositionListener: ((Int) -> Boolean)? = null

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (touchInvalidPositionListener == null) {
            return super.onTouchEvent(event)
        }

        if (!isEnabled) {
            // A disabled view that is clickable still consumes the touch events, it just doesn't respond to them.
            return isClickable || isLongClickable
        }

        val position = pointToPosition(event.x.toInt(), event.y.toInt())
        // On empty space the grid still gets the event, but the listener's answer for the masked
        // action is what is returned.
        if (position == INVALID_POSITION) {
            super.onTouchEvent(event)
            if (touchInvalidPositionListener != null) {
                return touchInvalidPositionListener!!.invoke(event.actionMasked)
            }
        }
        return super.onTouchEvent(event)
    }

    fun setOnTouchInvalidPositionListener(listener: (Int)-> Boolean) {
        touchInvalidPositionListener = listener
    }
}

// A small replacement for daimajia's SwipeLayout, written for this project.
package com.daimajia.swipe

import android.content.Context
import android.support.v4.view.ViewCompat
import android.support.v4.widget.ViewDragHelper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

/**
 * The last child is the surface and the child before it the bottom view. Swiping the surface to
 * the left reveals the bottom view at the right edge: lying under the surface (LayDown) or pulled
 * in beside it (PullOut).
 */
class SwipeLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    enum class ShowMode { LayDown, PullOut }

    constructor(context: Context) : this(context, null)

    var showMode = ShowMode.PullOut
        set(value) {
            field = value
            requestLayout()
        }

    /** Told with true when a swipe or settle leaves this layout open, false when it closes. */
    internal var onOpenChanged: ((Boolean) -> Unit)? = null

    private var open = false
    private val surface get() = getChildAt(childCount - 1)
    private val bottom get() = getChildAt(childCount - 2)
    private val range get() = if (childCount < 2) 0 else bottom.width

    private val dragger = ViewDragHelper.create(this, DragCallback())

    private inner class DragCallback : ViewDragHelper.Callback() {
        override fun tryCaptureView(child: View, pointerId: Int) = childCount >= 2 && child === surface

        override fun getViewHorizontalDragRange(child: View) = range

        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int) =
                left.coerceIn(paddingLeft - range, paddingLeft)

        override fun clampViewPositionVertical(child: View, top: Int, dy: Int) = child.top

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) = placeBottom()

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            val toOpen = xvel < -flingVelocity || (xvel <= flingVelocity && releasedChild.left < paddingLeft - range / 2)
            dragger.settleCapturedViewAt(if (toOpen) paddingLeft - range else paddingLeft, releasedChild.top)
            ViewCompat.postInvalidateOnAnimation(this@SwipeLayout)
        }

        override fun onViewDragStateChanged(state: Int) {
            if (state != ViewDragHelper.STATE_IDLE || childCount < 2) return
            val nowOpen = surface.left != paddingLeft
            if (nowOpen != open) {
                open = nowOpen
                onOpenChanged?.invoke(open)
            }
        }
    }

    private val flingVelocity = 400 * resources.displayMetrics.density

    /** Opens or closes this layout, sliding when animate and laid out, else at the next layout. */
    internal fun setOpen(toOpen: Boolean, animate: Boolean) {
        if (childCount < 2) return
        if (animate && ViewCompat.isLaidOut(this)) {
            if (dragger.smoothSlideViewTo(surface, if (toOpen) paddingLeft - range else paddingLeft, surface.top)) {
                ViewCompat.postInvalidateOnAnimation(this)
            }
        } else if (open != toOpen) {
            open = toOpen
            requestLayout()
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (childCount < 2) return
        if (open) surface.offsetLeftAndRight(paddingLeft - range - surface.left)
        placeBottom()
    }

    /** LayDown: the bottom view stays at the right edge; PullOut: it sits right of the surface. */
    private fun placeBottom() {
        if (childCount < 2) return
        val b = bottom
        val targetLeft = if (showMode == ShowMode.LayDown) width - paddingRight - b.width else surface.right
        b.offsetLeftAndRight(targetLeft - b.left)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val intercept = dragger.shouldInterceptTouchEvent(ev)
        if (intercept) parent?.requestDisallowInterceptTouchEvent(true)
        return intercept
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        dragger.processTouchEvent(ev)
        if (dragger.viewDragState == ViewDragHelper.STATE_DRAGGING) parent?.requestDisallowInterceptTouchEvent(true)
        return true
    }

    override fun computeScroll() {
        if (dragger.continueSettling(true)) ViewCompat.postInvalidateOnAnimation(this)
    }
}

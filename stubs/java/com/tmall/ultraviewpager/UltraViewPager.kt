// A small replacement for UltraViewPager, written for this project.
package com.tmall.ultraviewpager

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/** A frame holding a support ViewPager, with an infinite loop, wider-than-one-page layout and auto scroll. */
class UltraViewPager(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /** Only the mode the app uses. */
    enum class ScrollMode { HORIZONTAL }

    constructor(context: Context) : this(context, null)

    val viewPager = ViewPager(context)

    private var infiniteLoop = false
    private var pageWidth = 1f
    private var autoScrollMs = 0
    private val scrollHandler = Handler(Looper.getMainLooper())
    private val advance = object : Runnable {
        override fun run() {
            val count = viewPager.adapter?.count ?: 0
            if (count > 1) viewPager.setCurrentItem((viewPager.currentItem + 1) % count, true)
            scrollHandler.postDelayed(this, autoScrollMs.toLong())
        }
    }

    init {
        viewPager.id = generateViewId()
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    var adapter: PagerAdapter?
        get() = viewPager.adapter
        set(value) {
            if (value is UltraViewPagerAdapter) refresh(value) else viewPager.adapter = value
        }

    /** HORIZONTAL is ViewPager's own direction, so there is nothing to change. */
    fun setScrollMode(mode: ScrollMode) {
    }

    fun setInfiniteLoop(loop: Boolean) {
        infiniteLoop = loop
        (adapter as? UltraViewPagerAdapter)?.let { refresh(it) }
    }

    /** Each page takes this fraction of the pager's width, so the next one peeks in. */
    fun setMultiScreen(ratio: Float) {
        pageWidth = ratio
        (adapter as? UltraViewPagerAdapter)?.let { refresh(it) }
    }

    /** Advances to the next page every intervalMs while attached and not touched; 0 stops. */
    fun setAutoScroll(intervalMs: Int) {
        autoScrollMs = intervalMs
        restartAutoScroll()
    }

    fun setPageTransformer(reverseDrawingOrder: Boolean, transformer: ViewPager.PageTransformer) {
        viewPager.setPageTransformer(reverseDrawingOrder, transformer)
    }

    /** (Re)sets the adapter so that the pager builds its pages with the current loop and width. */
    private fun refresh(wrapper: UltraViewPagerAdapter) {
        wrapper.infiniteLoop = infiniteLoop
        wrapper.pageWidth = pageWidth
        viewPager.adapter = wrapper
        if (wrapper.count > wrapper.realCount) {
            val middle = wrapper.count / 2
            viewPager.setCurrentItem(middle - middle % wrapper.realCount, false)
        }
    }

    private fun restartAutoScroll() {
        scrollHandler.removeCallbacks(advance)
        if (autoScrollMs > 0 && isAttachedToWindow) scrollHandler.postDelayed(advance, autoScrollMs.toLong())
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> scrollHandler.removeCallbacks(advance)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> restartAutoScroll()
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        restartAutoScroll()
    }

    override fun onDetachedFromWindow() {
        scrollHandler.removeCallbacks(advance)
        super.onDetachedFromWindow()
    }
}

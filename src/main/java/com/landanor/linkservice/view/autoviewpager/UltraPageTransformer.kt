/*
 * Scales ViewPager pages so the centred page is full size and its neighbours shrink to 95 percent,
 * and shows a nested view only on the centred page. It can also replace the pager's private
 * scroller by reflection, using an ease-out curve and a chosen duration.
 */
package com.landanor.linkservice.view.autoviewpager

import android.support.v4.view.ViewPager
import android.view.View
import android.view.animation.Interpolator
import android.widget.LinearLayout
import android.widget.RelativeLayout

class UltraPageTransformer : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        // Position 0 is the centred page, negative positions lie to the left, and positions up to
        // 1 lie to the right; pages beyond 1 keep their last scale.
        when {
            position < 0 -> {
                page.scaleX = 0.95f
                page.scaleY = 0.95f
                updateAfterViewVisibility(page, false)
            }
            position == 0f -> {
                page.scaleX = 1f
                page.scaleY = 1f
                updateAfterViewVisibility(page, true)
            }
            position <= 1 -> {
                page.scaleX = 0.95f
                page.scaleY = 0.95f
                updateAfterViewVisibility(page, false)
            }
        }
    }

    /**
     * Acts only on a RelativeLayout whose first child is a LinearLayout, toggling that
     * LinearLayout's second child; INVISIBLE keeps its space, so the layout does not shift.
     */
    private fun updateAfterViewVisibility(view: View, visible: Boolean) {
        if (view !is RelativeLayout) return
        if (view.childCount == 0) return
        val childView = view.getChildAt(0)
        if (childView !is LinearLayout) return
        val afterView: View = childView.getChildAt(1)
        afterView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun setViewPagerScrollSpeed(viewPager: ViewPager, duration: Int) {
        try {
            // If the field lookup or access fails, the stack trace is printed and the pager keeps
            // its own scroller.
            val mScroller = ViewPager::class.java.getDeclaredField("mScroller")
            mScroller.isAccessible = true
            val scroller = CustomDurationScroller(viewPager.context, EaseOutQuintInterpolator)
            mScroller.set(viewPager, scroller)
            scroller.setDuration(duration)
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

    }

    private object EaseOutQuintInterpolator : Interpolator {
        override fun getInterpolation(input: Float): Float {
            // Computes 1 + (x - 1)^5, so 0 maps to 0 and 1 maps to 1. An input of 0.5 gives 1 -
            // 0.03125 = 0.96875, which puts most of the motion early.
            val t = input - 1.0f
            return 1.0f + t * t * t * t * t
        }
    }


}

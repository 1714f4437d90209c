/*
 * A ViewPager that never intercepts or handles touches, so swiping does not change pages; the page
 * can still be changed from code.
 */
package com.landanor.linkservice.view

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class NoScrollViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null): ViewPager(context, attrs) {

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {

        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return false
    }
}

/*
 * A ViewPager whose touch interception returns false instead of throwing when the superclass
 * raises IllegalArgumentException or ArrayIndexOutOfBoundsException, so the gesture goes on to
 * child views.
 */
package com.landanor.common.imagepreviewer

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class HackyViewPager : ViewPager {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)


    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            false
        } catch (e: ArrayIndexOutOfBoundsException) {
            false
        }

    }
}

// A small replacement for SmartRefreshLayout's MaterialHeader written for this project.
package com.scwang.smartrefresh.header

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.util.AttributeSet
import android.view.View

/**
 * Marks the refresh header inside a SmartRefreshLayout. The layout draws the spinner itself, so
 * this view stays hidden and hands its colours to the layout.
 */
class MaterialHeader @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    init {
        visibility = GONE
    }

    fun setColorSchemeColors(vararg colors: Int): MaterialHeader {
        (parent as? SwipeRefreshLayout)?.setColorSchemeColors(*colors)
        return this
    }
}

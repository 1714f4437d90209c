/*
 * Gives RecyclerView a linear layout that turns down every request from a child to bring a
 * rectangle on screen, so the scroll position stays put when focus changes inside rows.
 */
package com.landanor.linkservice.ui.work.detail

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View

/**
 * Linear layout manager that does not scroll to bring a focused child on screen.
 */
class ChildFocusLessLayoutManager : LinearLayoutManager{

    constructor(context: Context?) : super(context)
    constructor(context: Context?, orientation: Int, reverseLayout: Boolean) : super(context, orientation, reverseLayout)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)


    /**
     * Returning false reports that no scroll was done. The rect and the immediate and visibility
     * flags are ignored.
     */
    override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean): Boolean {
        return false
    }
}

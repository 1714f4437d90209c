package com.landanor.linkservice.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Draws the drawable, at its intrinsic height, below every row of a vertical list but the last.
 */
class RecyclerViewDivider(context: Context, @DrawableRes drawableId: Int) : RecyclerView.ItemDecoration() {

    private val divider = ContextCompat.getDrawable(context, drawableId)!!

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val last = (parent.adapter?.itemCount ?: 0) - 1
        outRect.set(0, 0, 0, if (parent.getChildAdapterPosition(view) < last) divider.intrinsicHeight else 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val last = (parent.adapter?.itemCount ?: 0) - 1
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (parent.getChildAdapterPosition(child) >= last) continue
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin + Math.round(child.translationY)
            divider.setBounds(parent.paddingLeft, top, parent.width - parent.paddingRight, top + divider.intrinsicHeight)
            divider.draw(c)
        }
    }
}

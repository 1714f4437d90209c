/*
 * Draws one anti-aliased diagonal line, 5 px thick and in a fixed color, from the view's top-left
 * corner to (100, 100) pixels; the line does not follow the view's size.
 */
package com.landanor.linkservice.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class LineView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    private var paint: Paint? = null

    init {
        initPaint()
    }

    private fun initPaint() {
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint?.color = Color.parseColor("#467FF1")
        paint?.style = Paint.Style.FILL
        paint?.strokeWidth = 5f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawLine(0f, 0f, 100f, 100f, paint)
    }
}

/*
 * Draws one filled, anti-aliased circle centred in the view. The radius is read once from the
 * radius attribute when the view is built. The paint is made in the constructor and reused on
 * every draw, and nothing here changes the radius or colour afterwards.
 */
package com.landanor.linkservice.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.landanor.linkservice.R

/**
 * 呼吸灯的view
 *
 */
class BreathingBall @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private var paint: Paint? = null //绘制呼吸灯的画笔
    private var radius: Float = 0.toFloat() //呼吸灯外圆的半径


    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BreathingBall)
        // getFloat reads the attribute as a plain number, not a dimension, so no dp conversion
        // happens. When the attribute is absent, 30 is used.
        radius = typedArray.getFloat(R.styleable.BreathingBall_radius, 30f)
        typedArray.recycle()
        initPaint()
    }

    private fun initPaint() {
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint!!.color = Color.parseColor("#467FF1")
        paint!!.style = Paint.Style.FILL
        paint!!.strokeWidth = 0f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Integer halving picks the centre, so a 101 px wide view centres at x = 50.
        paint?.let { canvas.drawCircle((measuredWidth / 2).toFloat(), (measuredHeight / 2).toFloat(), radius, it) }
    }
}

// A small replacement for MagicIndicator written for this project.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import net.lucode.hackware.magicindicator.FragmentContainerHelper
import net.lucode.hackware.magicindicator.buildins.UIUtil
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData

/** A line under the current title that slides to the next one as the page scrolls. */
class LinePagerIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs), IPagerIndicator {

    companion object {
        /** The line spans the whole title. */
        const val MODE_MATCH_EDGE = 0
        /** The line spans the title's text. */
        const val MODE_WRAP_CONTENT = 1
        /** The line is lineWidth long, centred under the title. */
        const val MODE_EXACTLY = 2
    }

    var mode = MODE_MATCH_EDGE
    var lineHeight = UIUtil.dip2px(context, 3.0).toFloat()
    var lineWidth = UIUtil.dip2px(context, 10.0).toFloat()
    var roundRadius = 0f
    var yOffset = 0f

    private var colors = intArrayOf()
    private var positions: List<PositionData> = emptyList()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val lineRect = RectF()

    fun setColors(vararg colors: Int) {
        this.colors = colors
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRoundRect(lineRect, roundRadius, roundRadius, paint)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        if (positions.isEmpty()) return
        // With several colors, this stub switches straight to the color for the current position.
        // The library instead blends from the current color to the next one as positionOffset
        // grows.
        if (colors.isNotEmpty()) paint.color = colors[Math.abs(position) % colors.size]
        val current = FragmentContainerHelper.getImitativePositionData(positions, position)
        val next = FragmentContainerHelper.getImitativePositionData(positions, position + 1)
        val (currentLeft, currentRight) = span(current)
        val (nextLeft, nextRight) = span(next)
        lineRect.left = currentLeft + (nextLeft - currentLeft) * positionOffset
        lineRect.right = currentRight + (nextRight - currentRight) * positionOffset
        lineRect.bottom = height - yOffset
        lineRect.top = lineRect.bottom - lineHeight
        invalidate()
    }

    private fun span(data: PositionData): Pair<Float, Float> = when (mode) {
        MODE_WRAP_CONTENT -> data.mContentLeft.toFloat() to data.mContentRight.toFloat()
        MODE_EXACTLY -> ((data.mLeft + data.mRight) / 2f).let { it - lineWidth / 2 to it + lineWidth / 2 }
        else -> data.mLeft.toFloat() to data.mRight.toFloat()
    }

    override fun onPageSelected(position: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPositionDataProvide(dataList: List<PositionData>) {
        positions = dataList
    }
}

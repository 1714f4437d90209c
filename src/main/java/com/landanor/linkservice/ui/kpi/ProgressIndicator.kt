/*
 * Draws a horizontal progress bar with a ring marker, used as the indicator of a pager navigator.
 * The navigator first hands over tab positions through onPositionDataProvide. onPageScrolled then
 * recomputes centerX and invalidates, and onDraw only reads these fields. The bar left of centerX
 * is painted in one color and the rest in another. At centerX a filled circle is drawn with a
 * smaller circle inside it, forming the ring.
 */
package com.landanor.linkservice.ui.kpi

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import android.view.animation.LinearInterpolator

import net.lucode.hackware.magicindicator.FragmentContainerHelper
import net.lucode.hackware.magicindicator.buildins.UIUtil
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData

class ProgressIndicator(context: Context) : View(context), IPagerIndicator {

    private var positionDataList: List<PositionData>? = null
    private var lineHeight: Int = 0
    private var lineTop: Float = 0f
    private var centerX: Float = 0f
    private var outerRadius: Float = 0f
    private var innerRadius: Float = 0f
    var lineColor: Int = 0

    private var path = Path()

    private val interpolator = LinearInterpolator()

    private val bgPaint: Paint = Paint()

    private val circlePaint: Paint = Paint()

    init {
        init(context)
    }

    private fun init(context: Context) {
        bgPaint.flags = Paint.ANTI_ALIAS_FLAG
        bgPaint.style = Paint.Style.FILL

        circlePaint.flags = Paint.ANTI_ALIAS_FLAG
        circlePaint.style = Paint.Style.FILL
        circlePaint.color = 0xffff9235.toInt()

        // Every size derives from a 3dp line. At density 2 that gives lineHeight 6, lineTop 6,
        // outerRadius 9 and innerRadius 6. The circle is centered at 6 + 3 = 9 with radius 9, so
        // its top touches y 0.
        lineHeight = UIUtil.dip2px(context, 3.0)

        lineTop = lineHeight.toFloat()
        outerRadius = lineHeight * 1.5f
        innerRadius = lineHeight * 1.0f

    }


    /**
     * The colors are set on every draw because each paint is reused for two shapes.
     */
    override fun onDraw(canvas: Canvas) {
        bgPaint.color = 0xffff9235.toInt()
        // The bar runs from outerRadius to width − outerRadius, so its ends line up with the
        // marker's centers at the first and last pages.
        canvas.drawRect(outerRadius, lineTop, centerX, lineTop + lineHeight, bgPaint)
        bgPaint.color = 0xffc7c7c7.toInt()
        canvas.drawRect(centerX, lineTop, width - outerRadius, lineTop + lineHeight, bgPaint)
        circlePaint.color = 0xffff9235.toInt()
        path.reset()
        path.addCircle(centerX, lineTop + lineHeight / 2f, outerRadius, Path.Direction.CW)
        canvas.drawPath(path, circlePaint)
        circlePaint.color = 0xffffffff.toInt()
        path.reset()
        path.addCircle(centerX, lineTop + lineHeight / 2f, innerRadius, Path.Direction.CW)
        canvas.drawPath(path, circlePaint)
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageSelected(position: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Until positions are provided, scroll events are ignored and centerX stays 0.
        if (positionDataList == null || positionDataList!!.isEmpty()) {
            return
        }
        var current: PositionData?
        var next: PositionData?
        var nextnextleft: Float
        var currentleft: Float
        // On the first and last page the marker is pinned to the bar's ends and does not follow
        // positionOffset.
        if(position == 0){
            centerX = outerRadius
        }else if(position == positionDataList!!.size - 1){
            centerX = width - outerRadius
        }else{
            // Here position + 1 is at most size − 1, so both lookups fall within the list.
            current = FragmentContainerHelper.getImitativePositionData(positionDataList!!, position)
            next = FragmentContainerHelper.getImitativePositionData(positionDataList!!, position + 1)
            // The center of a tab is left plus half its width. For example, tab 100–200 gives 150
            // and the next tab centered at 250, with offset 0.4 through the linear interpolator,
            // gives 150 + 100 × 0.4 = 190.
            currentleft = (current.mLeft + (current.mRight - current.mLeft) / 2).toFloat()
            nextnextleft = (next.mLeft + (next.mRight - next.mLeft) / 2).toFloat()
            centerX = currentleft + (nextnextleft - currentleft) * interpolator.getInterpolation(positionOffset)

        }
        invalidate()

    }

    /**
     * The list is stored by reference and read on each scroll.
     */
    override fun onPositionDataProvide(dataList: List<PositionData>) {
        positionDataList = dataList
    }
}

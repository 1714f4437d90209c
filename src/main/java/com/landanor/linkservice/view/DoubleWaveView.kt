/*
 * Draws two filled sine waves that overlap and scroll sideways at different speeds, as vertical
 * lines from each wave's height down to the bottom edge. onSizeChanged computes one sine period of
 * the given amplitude across the full width into waveHeights. onDraw reads that table twice,
 * through offset1 and offset2, wrapping at the end so each wave repeats without a seam. Each
 * onDraw advances both offsets and, while animating is true, schedules the next frame 10 ms later;
 * setAnim turns this loop on or off. Colour, amplitude, vertical offset and both speeds can come
 * from XML attributes.
 */
package com.landanor.linkservice.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import com.landanor.linkservice.R
import com.landanor.linkservice.utils.Utils

class DoubleWaveView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : android.view.View(context, attrs, defStyleAttr) {


    private var waveColor = -2011262721//波的颜色
    private var baseline: Int = 0//是正弦函数的基线

    private var angleStep: Float = 0.toFloat()//每个像素对应的角度步长
    private var waveWidth: Int = 0//控件宽度
    private var waveHeight: Int = 0//控件高度
    /**
     * This is 30 dp converted to pixels at construction. The amplitude attribute can replace it.
     */
    private var amplitude: Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, context.resources.displayMetrics).toInt()//为振幅，本质为正弦函数的系数
    private var waveHeights: FloatArray? = null//用于存放每一个x坐标所对应的高度
    /**
     * Lifts the whole wave 100 dp, in pixels, above the bottom edge before the sine height is
     * added.
     */
    private var waveOffset: Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, context.resources.displayMetrics).toInt()//波形整体向上的偏移量
    private var wave1Speed: Int = 7
    private var wave2Speed: Int = 5
    /**
     * Pixel steps per frame, derived once in init from the dp speeds.
     */
    private val wave1SpeedPx: Int
    private val wave2SpeedPx: Int
    private var offset1: Int = 0//波的位移量
    private var offset2: Int = 0
    private val paint = Paint()
    private val drawFilter = android.graphics.PaintFlagsDrawFilter(0, android.graphics.Paint.ANTI_ALIAS_FLAG or android.graphics.Paint.FILTER_BITMAP_FLAG)
    private var animating: Boolean = false

    init {
        val arr = context.theme.obtainStyledAttributes(attrs, R.styleable.DoubleWaveView,defStyleAttr, 0)
        val n = arr.indexCount
        for (i in 0 until n) {
            when (val attr = arr.getIndex(i)) {
                // Defaults apply only to attributes present in the set; absent ones keep the field
                // initialisers, which hold the same default values.
                R.styleable.DoubleWaveView_amplitude -> amplitude = arr.getDimensionPixelSize(attr, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt())
                R.styleable.DoubleWaveView_waveSpeed1 -> wave1Speed = arr.getInteger(attr, 7)
                R.styleable.DoubleWaveView_waveSpeed2 -> wave2Speed = arr.getInteger(attr, 5)
                R.styleable.DoubleWaveView_color -> waveColor = arr.getColor(attr, -2011262721)
                R.styleable.DoubleWaveView_waveOffset -> waveOffset = arr.getDimensionPixelSize(attr, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, resources.displayMetrics).toInt())
            }
        }
        arr.recycle()

        wave1SpeedPx = Utils.dpToPx(context, wave1Speed)
        wave2SpeedPx = Utils.dpToPx(context, wave2Speed)

        paint.isAntiAlias = true
        paint.style = android.graphics.Paint.Style.FILL
        paint.color = waveColor
    }


    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        canvas?.setDrawFilter(drawFilter)

        // waveHeights stays null until the first onSizeChanged, so nothing is drawn before layout,
        // although the offsets still advance.
        waveHeights?.let {
            var m = 0
            var n = 0
            for (i in 0 until waveWidth) {
                // Reads the table shifted by offset1 and, past its end, restarts from index 0
                // through m. For width 100 and offset1 30, x 0..69 use entries 30..99 and x 70..99
                // use entries 0..29.
                if (i + offset1 < waveWidth) {
                    // Screen y grows downward, so subtracting the wave height and waveOffset from
                    // waveHeight places the crest above the bottom. The line then runs down to the
                    // bottom edge.
                    canvas?.drawLine(i.toFloat(), (waveHeight - waveHeights!![i + offset1] - waveOffset).toFloat(), i.toFloat(), waveHeight.toFloat(), paint)
                } else {
                    canvas?.drawLine(i.toFloat(), (waveHeight - waveHeights!![m] - waveOffset).toFloat(), i.toFloat(), waveHeight.toFloat(), paint)
                    m++
                }
                // The second wave wraps the same way with its own counter n. Both waves use the
                // same paint, so areas where they overlap are painted twice.
                if (i + offset2 < waveWidth) {
                    canvas?.drawLine(i.toFloat(), (waveHeight - waveHeights!![i + offset2] - waveOffset).toFloat(), i.toFloat(), waveHeight.toFloat(), paint)
                } else {
                    canvas?.drawLine(i.toFloat(), (waveHeight - waveHeights!![n] - waveOffset).toFloat(), i.toFloat(), waveHeight.toFloat(), paint)
                    n++
                }
            }
        }


        // Offsets advance after drawing, so each frame moves a wave by its pixel speed. Resetting
        // to 0 at the width keeps the index inside the table.
        offset1 += wave1SpeedPx
        offset2 += wave2SpeedPx
        if (offset1 >= waveWidth) {
            offset1 = 0
        }
        if (offset2 > waveWidth) {
            offset2 = 0
        }
        // Each frame requests the next one only while animating is set, which forms a
        // self-scheduling loop.
        if (animating) {
            this.postInvalidateDelayed(10L)
        }
    }


    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        super.onSizeChanged(w, h, oldw, oldh)
        //初始化其他参数
        waveWidth = w
        waveHeight = h
        waveHeights = FloatArray(waveWidth)
        // One full sine period spans the width. On a 400 px view, x = 100 gives an angle of π/2,
        // the peak at baseline plus amplitude.
        angleStep = (2 * Math.PI / waveWidth).toFloat()


        for (x in 0 until waveWidth) {
            //开始计算波形的图像
            val y = baseline.toDouble() + amplitude * Math.sin((angleStep * x).toDouble())

            waveHeights!![x] = y.toFloat()
        }
    }

    /**
     * 设置动画开始
     */
    fun setAnim(isAnim: Boolean) {
        this.animating = isAnim
        // postInvalidate may be called from any thread. Passing false lets one more draw run,
        // which then does not schedule another.
        this.postInvalidate()
    }
}

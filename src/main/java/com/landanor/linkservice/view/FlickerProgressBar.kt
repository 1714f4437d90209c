/*
 * Draws a rounded-rectangle button that shows a download state as a label. In the downloading
 * state it adds a bar that grows from the left, and the label turns white where the bar covers it.
 * setProgress and setType store the type, and applyType maps it to the label and to the
 * background, border, bar and text colours that onDraw passes to drawBackground, drawProgress and
 * drawText. Paints, colours and the rect object are built in the constructor. The rect's bounds
 * and the off-screen bar bitmap need a measured size, so onMeasure fills them in. The bar is
 * painted into that bitmap and drawn through a BitmapShader so it follows the rounded corners.
 */
package com.landanor.linkservice.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import com.landanor.linkservice.R
import com.landanor.linkservice.utils.Utils

class FlickerProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                     defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private var mStrokeWidth: Int = 0
    // 背景画刷，圆角矩形边框画刷，进度画刷，文字画刷
    private var mBgPaint: Paint? = null
    private var mStrokePaint: Paint? = null
    private var mProgressPaint: Paint? = null
    private var mTextPaint: Paint? = null
    // 要显示的题字内容
    private var text: String? = null
    // 题字的文字边界
    private var mTextBounds: Rect? = null
    // 圆角矩形
    private var mRect: RectF? = null
    // 进度条 bitmap
    private var mBitmap: Bitmap? = null
    // 进度条 bitmap 画布
    private var mBitmapCanvas: Canvas? = null
    // 当前进度
    private var mProgress: Float = 0.toFloat()
    /**
     * Progress is a share of this maximum, so 25 fills a quarter of the measured width.
     */
    private val mMaxProgress = 100f
    // 颜色（主题色，完成状态时的主题色，白色）
    private var primaryColor: Int = 0
    private var completeColor: Int = 0
    private var whiteColor: Int = 0
    // 背景
    private var bgColor: Int = 0
    // 圆角矩形边框颜色
    private var strokeColor: Int = 0
    // 进度条颜色
    private var progressColor: Int = 0
    // 文字颜色
    private var textColor: Int = 0
    // 文字大小
    private var textSize: Int = 0
    // 圆角度
    private var cornerRadius: Int = 0
    // 进度条着色
    private var mShader: BitmapShader? = null
    // 需要展示的类型
    private var type: Int = 0

    init {
        // initAttributes runs first because initPaints reads textSize and mStrokeWidth, and
        // applyType copies the three colours it loads.
        initAttributes(context,attrs)
    }


    /**
     * 初始化各种画笔
     */
    private fun initPaints() {
        mBgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mBgPaint!!.style = Paint.Style.FILL

        mStrokePaint = Paint(Paint.DITHER_FLAG or Paint.ANTI_ALIAS_FLAG)
        mStrokePaint!!.style = Paint.Style.STROKE
        mStrokePaint!!.strokeWidth = mStrokeWidth.toFloat()

        mProgressPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mProgressPaint!!.style = Paint.Style.FILL

        mTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mTextPaint!!.textSize = this.textSize.toFloat()

        mTextBounds = Rect()
        mRect = RectF()

        // Sets the waiting-state text and colours. The type field keeps its initial 0, which
        // equals TYPE_WAIT_DOWNLOAD.
        applyType(TYPE_WAIT_DOWNLOAD)
    }

    /**
     * 将类型应用到实际显示的结果中
     */
    private fun applyType(type: Int) {

        // Any other value leaves the text and colours as they were, although setType still stores
        // it in type.
        when (type) {
            TYPE_WAIT_DOWNLOAD -> {
                // Only this state resets progress. TYPE_DOWNLOADING keeps whatever setProgress
                // stored.
                this.mProgress = 0f
                this.text = "下载"
                this.bgColor = this.whiteColor
                this.strokeColor = this.primaryColor
                this.progressColor = this.primaryColor
                this.textColor = this.primaryColor
            }
            TYPE_DOWNLOADING -> {
                this.text = "下载中"
                this.bgColor = this.whiteColor
                this.strokeColor = this.primaryColor
                this.progressColor = this.primaryColor
                this.textColor = this.primaryColor
            }
            // The finished states fill the background and border with the complete colour and use
            // white text. progressColor is still set, but the bar is drawn only while downloading.
            TYPE_DOWNLOADED -> {
                this.text = "收藏"
                this.bgColor = this.completeColor
                this.strokeColor = this.completeColor
                this.progressColor = this.primaryColor
                this.textColor = this.whiteColor
            }
            TYPE_FAVOURITE -> {
                this.text = "取消收藏"
                this.bgColor = this.completeColor
                this.strokeColor = this.completeColor
                this.progressColor = this.primaryColor
                this.textColor = this.whiteColor
            }
            else -> {
            }
        }
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        // 分别获取圆角矩形角度，文字大小，边框宽度
        val a = getContext().obtainStyledAttributes(attrs, R.styleable.FlickerProgressBar)
        try {
            // getDimension converts the attribute's unit to pixels, but the fallback values are
            // raw pixels. The result is truncated to Int.
            this.textSize = a.getDimension(R.styleable.FlickerProgressBar_text_size, 12f).toInt()
            this.cornerRadius = a.getDimension(R.styleable.FlickerProgressBar_shape_cornerRadius, 0f).toInt()
            this.mStrokeWidth = a.getDimension(R.styleable.FlickerProgressBar_strokeWidth, 1f).toInt()
        } finally {
            a.recycle()
        }

        // Colours come from app resources, not attributes, so every instance shares them.
        this.primaryColor = ContextCompat.getColor(context, R.color.colorPrimary)
        this.completeColor = ContextCompat.getColor(context, R.color.green_complete)
        this.whiteColor = ContextCompat.getColor(context, R.color.white)

        initPaints()
    }

    private fun drawBackground(canvas: Canvas) {
        mBgPaint!!.color = this.bgColor
        mStrokePaint!!.color = this.strokeColor

        // The fill is drawn first and the border stroke on top of it, so the fill cannot cover the
        // border.
        canvas.drawRoundRect(mRect!!, cornerRadius.toFloat(), cornerRadius.toFloat(), mBgPaint!!) // 画背景圆角矩形
        canvas.drawRoundRect(mRect!!, cornerRadius.toFloat(), cornerRadius.toFloat(), mStrokePaint!!) // 再画边框圆角矩形
    }

    /**
     * 创造一个大小和圆角矩形一样，去掉边框线的bitmap供绘制进度条
     */
    private fun createBitmap() {

        // Sized from the measured size minus one stroke width. It is created again when that size
        // changes.
        mBitmap = Bitmap.createBitmap(this.measuredWidth - this.mStrokeWidth, this.measuredHeight - this.mStrokeWidth, Bitmap.Config.ARGB_8888)
        mBitmap?.let { mBitmapCanvas = Canvas(it) }
    }

    /**
     * 画进度条
     *
     * 在 bitmap 上画上进度条，画上背景色，宽度为总长的x%
     * 使用 bitmap 制作 mShader
     * mProgressPaint 使用 mShader
     * 在 mRect 上使用 mProgressPaint 画上圆角矩形
     */
    private fun drawProgress(canvas: Canvas) {

        mProgressPaint!!.color = this.progressColor
        // 在bitmap 上画上进度条，画上背景色，宽度为总长的x%
        val left = this.mProgress / this.mMaxProgress * this.measuredWidth
        // CLEAR mode erases the whole bitmap to transparent, removing the previous frame's bar
        // before the new width is painted.
        mBitmapCanvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        // save and restore limit the clip to this fill, so the next frame's clear reaches the
        // whole bitmap again.
        mBitmapCanvas!!.save()

        // The bitmap is cleared first, then only the left part is filled.
        mBitmapCanvas!!.clipRect(0f, 0f, left, measuredHeight.toFloat())
        mBitmapCanvas!!.drawColor(this.progressColor)
        mBitmapCanvas!!.restore()
        // 使用 bitmap 制作 mShader
        mBitmap?.let { mShader = BitmapShader(it, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
        // mProgressPaint 使用 mShader
        mProgressPaint!!.shader = mShader
        // 在 mRect 上使用 mProgressPaint 画上圆角矩形
        canvas.drawRoundRect(mRect!!, cornerRadius.toFloat(), cornerRadius.toFloat(), mProgressPaint!!)
    }

    private fun drawText(canvas: Canvas) {
        mTextPaint!!.color = this.textColor
        // Bounds are measured from the actual glyphs. If text is null, the previous bounds stay.
        text?.let { mTextPaint!!.getTextBounds(it, 0, text!!.length, mTextBounds) }

        val textWidth = mTextBounds!!.width()
        val textHeight = mTextBounds!!.height()

        // draw text
        val startX = ((this.measuredWidth - textWidth) / 2).toFloat()
        val startY = ((this.measuredHeight + textHeight) / 2).toFloat()
        canvas.drawText(text, startX, startY, mTextPaint!!)

        // draw text with change color

        val left = this.mProgress / this.mMaxProgress * this.measuredWidth
        // The covered part of the text is redrawn in white only once the bar passes the text
        // start. It is clipped from startX to the bar end, capped at 1.1 times the text width past
        // startX.
        if (left > startX) {
            mTextPaint!!.color = this.whiteColor
            canvas.save()
            canvas.clipRect(startX, 0f, Math.min(left, textWidth * 1.1f + startX), measuredHeight.toFloat())
            canvas.drawText(text, startX, startY, mTextPaint!!)
            canvas.restore()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawBackground(canvas)
        // The bar is drawn only in the downloading state. The text comes last so it sits above the
        // background and the bar.
        if (type == TYPE_DOWNLOADING) {
            drawProgress(canvas)
        }
        drawText(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val iw = MeasureSpec.getSize(widthMeasureSpec)
        val specModeH = MeasureSpec.getMode(heightMeasureSpec)
        var h = MeasureSpec.getSize(heightMeasureSpec)

        // wrap_content (AT_MOST) gets a fixed 35 dp height, while the other modes use the given
        // size. Width always takes the spec size.
        when (specModeH) {
            MeasureSpec.AT_MOST -> {
                h = Utils.dpToPx(context,35)
            }
            MeasureSpec.EXACTLY,
            MeasureSpec.UNSPECIFIED -> {
                h = MeasureSpec.getSize(heightMeasureSpec)
            }
            else -> {
                h = 0
            }
        }
        setMeasuredDimension(iw, h)
        // The rect and bitmap need a measured size, so they are set up when a usable size is measured
        // and again when it changes.
        val bw = this.measuredWidth - this.mStrokeWidth
        val bh = this.measuredHeight - this.mStrokeWidth
        // Comparing with the bitmap's own size avoids reallocating it on repeated measure passes
        // that give the same size.
        if (bw > 0 && bh > 0 && (mBitmap == null || mBitmap!!.width != bw || mBitmap!!.height != bh)) {
            // The rect is inset by one stroke width on every side: 200 x 40 with a stroke of 2
            // gives 2,2 to 198,38.
            mRect?.set(this.mStrokeWidth.toFloat(), this.mStrokeWidth.toFloat(), (this.measuredWidth - this.mStrokeWidth).toFloat(), (measuredHeight - this.mStrokeWidth).toFloat())
            createBitmap()
        }
    }

    /**
     * 设置进度
     *
     * @param progress 0-100
     */
    fun setProgress(progress: Float) {
        // Any value of 100 or more is clamped to 100 and switches to the downloaded state. Lower
        // values, negatives included, keep the downloading state.
        if (progress < mMaxProgress) {
            this.mProgress = progress
            setType(TYPE_DOWNLOADING)
        } else {
            this.mProgress = mMaxProgress
            setType(TYPE_DOWNLOADED)
        }
    }

    /**
     * 设置类型，类型分为 下载，下载中，已下载；外加收藏和取消收藏
     */
    fun setType(type: Int) {
        this.type = type
        applyType(type)
        // invalidate belongs on the UI thread, so progress from a background thread has to be
        // posted there before calling setProgress or setType.
        this.invalidate()
    }

    companion object {
        /**
         * These values are stored in type and matched by applyType and onDraw.
         */
        const val TYPE_WAIT_DOWNLOAD = 0
        const val TYPE_DOWNLOADING = 1
        const val TYPE_DOWNLOADED = 2
        const val TYPE_FAVOURITE = 3
    }
}

/*
 * Vertical index bar that draws one letter per row, A to Z by default, and reports which letter
 * the finger is over. Row height equals textSize, derived from the screen size in init, and
 * totalHeight (textSize times letter count) fixes the measured height. onTouchEvent turns the
 * touch y into an index, calls the listener only when that index changes, and mirrors the letter
 * into an optional TextView, while onDraw highlights the touched row.
 */
package com.landanor.linkservice.view

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

class AlphabetScrollBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var textSize: Int = 0

    private val alphabetList: MutableList<String> = ArrayList()

    private var totalHeight: Int = 0;

    private val paint = Paint()

    private var touching: Boolean = false

    private var touchedIndex = -1

    private var lastNotifiedIndex = -1

    init {
        alphabetList.clear()
        alphabetList.addAll(listOf(
            "A",
            "B",
            "C",
            "D",
            "E",
            "F",
            "G",
            "H",
            "I",
            "J",
            "K",
            "L",
            "M",
            "N",
            "O",
            "P",
            "Q",
            "R",
            "S",
            "T",
            "U",
            "V",
            "W",
            "X",
            "Y",
            "Z"
        ))

        // The context must be an Activity, since its window manager supplies the screen metrics;
        // any other Context throws ClassCastException here.
        val metrics = DisplayMetrics()
        // 获取屏幕的宽度和高度
        (context as Activity).windowManager.defaultDisplay.getMetrics(metrics)
        // 计算字体大小
        val textSize =
            25 * Math.min(metrics.widthPixels.toFloat() / 720, metrics.heightPixels.toFloat() / 1280)
        // 设置字体大小
        this.textSize = Math.round(textSize)
        // Scales 25 px against a 720×1280 reference using the smaller ratio: on 1080×1920 both
        // ratios are 1.5, giving 37.5, rounded to 38, so totalHeight is 38 × 26 = 988.
        totalHeight = this.textSize * alphabetList.size
        // 设置字体大小
        this.textSize = Math.round(textSize)
    }

    fun setAlphabetList(mAlphabetList: List<String>) {
        alphabetList.clear()
        alphabetList.addAll(mAlphabetList)
        // Row height stays the textSize computed in init; only the row count changes the height.
        totalHeight = textSize * mAlphabetList.size
        invalidate();
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // 获取宽
        val width = width
        // 获取高
        val height = height
        val singleHeight = this.textSize
        if (touching) {
            canvas.drawColor(Color.parseColor("#40FFFFFF"))
        }

        for (i in 0 until this.alphabetList.size) {
            paint.color = Color.parseColor("#888888")
            paint.isAntiAlias = true
            paint.textSize = textSize.toFloat()
            // xPos centers the letter, and the baseline of row i sits at (i + 1) × textSize, so
            // letter i fills the band from i × textSize to (i + 1) × textSize, matching the touch
            // mapping.
            val xPos = (width / 2 - paint.measureText(alphabetList[i]) / 2).toFloat()
            // 计算每个字母的 yPos
            val yPos = (singleHeight * i + singleHeight).toFloat()
            if (i == touchedIndex) {
                paint.color = Color.parseColor("#46CCFD")
                paint.isFakeBoldText = true
            }
            canvas.drawText(alphabetList[i], xPos, yPos, paint)
            // reset clears color, size and fake bold so the touched row's highlight does not carry
            // into the next letter; the next pass sets them again.
            paint.reset()
        }
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height is always totalHeight, whatever the parent offers.
        setMeasuredDimension(widthMeasureSpec, totalHeight)
    }

    override fun onTouchEvent(arg0: MotionEvent): Boolean {
        when (arg0.action) {
            MotionEvent.ACTION_DOWN -> {
                touching = true
                // Index is y / height × count: with height 988 and 26 letters, y = 500 gives
                // 13.16, truncated to 13, which is "N".
                touchedIndex = ((arg0.y / height ) * alphabetList.size).toInt()
                // Comparing with lastNotifiedIndex means moving within one row calls the listener
                // only once; out-of-range indices from touches above or below the letters are
                // recorded but not reported.
                if (touchListener != null && lastNotifiedIndex != touchedIndex) {
                    if (touchedIndex >= 0 && touchedIndex < alphabetList.size) {
                        touchListener?.invoke(alphabetList[touchedIndex])
                        invalidate()
                    }
                    lastNotifiedIndex = touchedIndex
                }
                letterNoticeView?.run {
                    this.text = alphabetList[touchedIndex]
                    visibility = View.VISIBLE
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                letterNoticeView?.run { this.visibility = View.INVISIBLE }
                touching = false
                touchedIndex = -1
                lastNotifiedIndex = -1
                invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                touchedIndex = ((arg0.y / height ) * alphabetList.size).toInt()
                if (touchListener != null && touchedIndex != lastNotifiedIndex) {
                    if (touchedIndex >= 0 && touchedIndex < alphabetList.size) {
                        touchListener?.invoke(alphabetList[touchedIndex])
                        invalidate()
                    }
                    lastNotifiedIndex = touchedIndex
                }
                // The notice view changes only for an in-range index, so dragging past either end
                // keeps the last letter showing.
                if (touchedIndex >= 0 && touchedIndex < alphabetList.size) {
                    letterNoticeView?.run {
                        text = alphabetList[touchedIndex]
                        visibility = VISIBLE
                    }
                }
                return true
            }
            else -> return super.onTouchEvent(arg0)
        }
    }

    /**
     * Both hooks are optional; with neither set, the bar still highlights touched rows.
     */
    private var touchListener: ((String) -> Unit)? = null

    private var letterNoticeView: TextView? = null

    fun setOnTouchBarListener(listener: (String) -> Unit) {
        touchListener = listener
    }

    fun setTextView(letterNotice: TextView) {
        letterNoticeView = letterNotice
    }
}

/*
 * Crops the picture at the "originPath" extra to a square for the avatar. The picture can be
 * dragged and pinched under a fixed square frame; "完成" saves the framed part as a JPEG in the
 * cache folder and returns its path in the "clipPath" extra with RESULT_OK.
 */
package com.landanor.linkservice.ui.mine

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

import com.landanor.linkservice.R
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.view.TitleBar

import kotlinx.android.synthetic.main.activity_clip_picture.*

import java.io.File
import java.io.FileOutputStream

/**
 * onCreate decodes the picture and adds a ClipImageView holding it to fl_clip. The title button
 * calls saveClip, which asks the view for the framed square and writes it to a file.
 */
class ClipPictureActivity : KtBaseActivity() {

    /**
     * Set only when decoding succeeds; the menu that calls saveClip is added after it, so saveClip
     * never sees it unset.
     */
    private lateinit var clipView: ClipImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clip_picture)
        tb_clip_picture.style(TitleBar.STYLE.BLUE)
        tb_clip_picture.setTitle("裁剪头像")
        // A missing extra and an unreadable file both give null, and the page closes with a toast.
        val bitmap = intent.getStringExtra("originPath")?.let { decode(it) }
        if (bitmap == null) {
            ToastUtils.showShort(this, "图片加载失败")
            finish()
            return
        }
        clipView = ClipImageView(this)
        clipView.setImageBitmap(bitmap)
        fl_clip.addView(clipView)
        tb_clip_picture.setMenuWithText("完成") { saveClip() }
    }

    /**
     * Decodes at a power-of-two sample size that keeps both sides within 2048 px.
     */
    private fun decode(path: String): Bitmap? {
        // This first pass reads only the dimensions, so no pixel memory is allocated.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        var sample = 1
        // Example: a 5000 x 3000 picture needs sample 4, giving 1250 x 750, because sample 2 still
        // leaves a width of 2500, which is over 2048.
        while (options.outWidth / sample > 2048 || options.outHeight / sample > 2048) sample *= 2
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    private fun saveClip() {
        // A timestamped name keeps earlier crops apart; the external cache is used when available,
        // otherwise the internal one.
        val file = File(externalCacheDir ?: cacheDir, "clip_${System.currentTimeMillis()}.jpg")
        try {
            // use closes the stream even when clip or compress throws.
            FileOutputStream(file).use { clipView.clip().compress(Bitmap.CompressFormat.JPEG, 90, it) }
        } catch (e: Exception) {
            ToastUtils.showShort(this, "裁剪失败")
            return
        }
        setResult(Activity.RESULT_OK, Intent().putExtra("clipPath", file.absolutePath))
        finish()
    }

    /**
     * Shows the picture under a centred square frame (80% of the shorter side) and keeps the frame
     * covered by the picture while it is dragged or pinched.
     */
    private class ClipImageView(context: Context) : ImageView(context) {
        /**
         * The frame is in view coordinates and is set in onSizeChanged.
         */
        private val frame = RectF()
        private val pictureMatrix = Matrix()
        private val maskPaint = Paint().apply { color = 0x99000000.toInt() }
        private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            style = Paint.Style.STROKE
            strokeWidth = 2 * resources.displayMetrics.density
        }
        private var lastX = 0f
        private var lastY = 0f
        private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // Scaling around the fingers' focus point keeps the spot under them still;
                // keepFrameCovered then undoes any shrink past the frame.
                pictureMatrix.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY)
                keepFrameCovered()
                return true
            }
        })

        init {
            // MATRIX lets imageMatrix alone decide where the picture is drawn.
            scaleType = ScaleType.MATRIX
            setBackgroundColor(0xFF000000.toInt())
        }

        /**
         * setImageBitmap wraps the bitmap in a BitmapDrawable, so the cast finds the bitmap that
         * onCreate set.
         */
        private val bitmap get() = (drawable as BitmapDrawable).bitmap

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            // Example: a 1080 x 1920 view gives a side of 864 and a frame from (108, 528) to (972,
            // 1392).
            val side = Math.min(w, h) * 0.8f
            frame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2)
            // Taking the larger ratio makes the picture's shorter side equal the frame side, so
            // the frame starts covered. For example, a 2000 x 1000 bitmap with side 864 gets scale
            // 0.864 and shows 1728 x 864.
            val scale = Math.max(side / bitmap.width, side / bitmap.height)
            pictureMatrix.setScale(scale, scale)
            // Centring the scaled picture in the view also centres it on the frame.
            pictureMatrix.postTranslate((w - bitmap.width * scale) / 2, (h - bitmap.height * scale) / 2)
            imageMatrix = pictureMatrix
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            // The detector sees every event first, so a two-finger move both scales and drags.
            scaleDetector.onTouchEvent(event)
            // The drag follows the centre of the fingers that stay down, so adding or lifting a
            // finger does not make the picture jump.
            val lifted = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
            val down = (0 until event.pointerCount).filter { it != lifted }
            val x = down.map { event.getX(it) }.average().toFloat()
            val y = down.map { event.getY(it) }.average().toFloat()
            // Only moves shift the picture; every other event just records the new centre.
            if (event.actionMasked == MotionEvent.ACTION_MOVE) {
                pictureMatrix.postTranslate(x - lastX, y - lastY)
                keepFrameCovered()
            }
            lastX = x
            lastY = y
            return true
        }

        private fun keepFrameCovered() {
            val image = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
            pictureMatrix.mapRect(image)
            // Grows around the frame centre by whichever factor makes both sides reach the frame.
            if (image.width() < frame.width() || image.height() < frame.height()) {
                val grow = Math.max(frame.width() / image.width(), frame.height() / image.height())
                pictureMatrix.postScale(grow, grow, frame.centerX(), frame.centerY())
                image.set(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
                pictureMatrix.mapRect(image)
            }
            // Shifts the picture back so no edge sits inside the frame. For example, a left edge
            // at 150 with the frame's left at 108 gives dx = -42.
            val dx = when {
                image.left > frame.left -> frame.left - image.left
                image.right < frame.right -> frame.right - image.right
                else -> 0f
            }
            val dy = when {
                image.top > frame.top -> frame.top - image.top
                image.bottom < frame.bottom -> frame.bottom - image.bottom
                else -> 0f
            }
            pictureMatrix.postTranslate(dx, dy)
            // Handing the matrix to the view makes it redraw with the change.
            imageMatrix = pictureMatrix
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // Four rectangles darken everything around the frame without covering it, and the
            // white outline is then drawn on top.
            canvas.drawRect(0f, 0f, width.toFloat(), frame.top, maskPaint)
            canvas.drawRect(0f, frame.bottom, width.toFloat(), height.toFloat(), maskPaint)
            canvas.drawRect(0f, frame.top, frame.left, frame.bottom, maskPaint)
            canvas.drawRect(frame.right, frame.top, width.toFloat(), frame.bottom, maskPaint)
            canvas.drawRect(frame, framePaint)
        }

        /**
         * The part of the picture inside the frame, at most 800 px square.
         */
        fun clip(): Bitmap {
            val inverse = Matrix()
            // The inverse maps the frame from view coordinates back to bitmap pixels.
            pictureMatrix.invert(inverse)
            val area = RectF(frame)
            inverse.mapRect(area)
            // Clamping keeps createBitmap inside the bitmap even if rounding puts the frame
            // slightly outside it.
            val left = area.left.toInt().coerceIn(0, bitmap.width - 1)
            val top = area.top.toInt().coerceIn(0, bitmap.height - 1)
            // The side is cut to what fits right of left and below top, and kept at least 1.
            val side = Math.min(area.width().toInt(), Math.min(bitmap.width - left, bitmap.height - top)).coerceAtLeast(1)
            val square = Bitmap.createBitmap(bitmap, left, top, side, side)
            // Crops over 800 px are scaled down with filtering; smaller ones are returned as they
            // are.
            return if (side > 800) Bitmap.createScaledBitmap(square, 800, 800, true) else square
        }
    }
}

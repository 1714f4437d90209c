// A small replacement for Luban (image compression), written for this project.
package top.zibin.luban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Compresses each image larger than the ignoreBy threshold into the target folder as a JPEG,
 * downsampled so that its longer side stays near MAX_SIDE; smaller images are passed on as they are.
 */
class Luban private constructor(private val context: Context) {
    private val paths = ArrayList<String>()
    private var ignoreKb = 100
    private var targetDir: String? = null
    private var listener: OnCompressListener? = null

    fun load(file: File) = apply { paths.add(file.path) }

    fun load(path: String) = apply { paths.add(path) }

    fun load(list: List<String>) = apply { paths.addAll(list) }

    /** Images of at most this many KB are not compressed. */
    fun ignoreBy(kb: Int) = apply { ignoreKb = kb }

    /** Where compressed images go; null: the app's cache folder. */
    fun setTargetDir(dir: String?) = apply { targetDir = dir }

    fun setCompressListener(listener: OnCompressListener) = apply { this.listener = listener }

    /** Compresses on a background thread; the listener hears on the main thread. */
    fun launch() {
        val main = Handler(Looper.getMainLooper())
        val todo = ArrayList(paths)
        main.post { listener?.onStart() }
        Thread {
            todo.forEachIndexed { i, path ->
                try {
                    val file = compress(File(path), i)
                    main.post { listener?.onSuccess(file) }
                } catch (e: Throwable) {
                    main.post { listener?.onError(e) }
                }
            }
        }.start()
    }

    private fun compress(src: File, index: Int): File {
        if (!src.isFile) throw IOException("no image at ${src.path}")
        if (src.length() <= ignoreKb * 1024L) return src
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src.path, options)
        var sample = 1
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        options.inJustDecodeBounds = false
        options.inSampleSize = sample
        var bitmap = BitmapFactory.decodeFile(src.path, options) ?: throw IOException("cannot decode ${src.path}")
        val degrees = when (ExifInterface(src.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (degrees != 0f) {
            val matrix = Matrix().apply { postRotate(degrees) }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
        val dir = File(targetDir ?: context.cacheDir.path).apply { mkdirs() }
        val out = File(dir, "${System.currentTimeMillis()}_$index.jpg")
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        bitmap.recycle()
        return out
    }

    companion object {
        private const val MAX_SIDE = 1280
        private const val QUALITY = 60

        @JvmStatic
        fun with(context: Context) = Luban(context)
    }
}

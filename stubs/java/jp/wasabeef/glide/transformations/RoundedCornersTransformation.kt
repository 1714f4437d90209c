// A small replacement for glide-transformations' RoundedCornersTransformation, written for this project.
package jp.wasabeef.glide.transformations

import android.graphics.Bitmap
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/** Rounds the corners of the image with radius (px). Only margin 0 and all corners are supported. */
class RoundedCornersTransformation(private val radius: Int, private val margin: Int,
                                   private val cornerType: CornerType) : BitmapTransformation() {

    enum class CornerType { ALL }

    init {
        // A nonzero margin fails here with IllegalArgumentException, while the library accepts it
        // and draws the rounded image inset by that margin.
        require(margin == 0) { "only margin 0 is supported" }
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
            TransformationUtils.roundedCorners(pool, toTransform, radius)

    override fun toString() = "RoundedCornersTransformation(radius=$radius, margin=$margin, cornerType=$cornerType)"

    override fun equals(other: Any?) = other is RoundedCornersTransformation &&
            other.radius == radius && other.margin == margin && other.cornerType == cornerType

    override fun hashCode() = toString().hashCode()

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(toString().toByteArray(Key.CHARSET))
    }
}

/*
 * Wraps Glide requests that load a URL, drawable resource or file into an ImageView with a fixed
 * crop style. Every overload does nothing when the context is null, and the shorter overloads fill
 * in a default placeholder and delegate to the fuller ones.
 */
package com.landanor.linkservice.utils.glide

import android.content.Context
import android.support.annotation.DrawableRes
import android.widget.ImageView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.landanor.linkservice.R
import com.landanor.linkservice.app.GlideApp
import java.io.File
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

object ImageLoader {
    fun displayCircleImage(context: Context?, @DrawableRes placeholder: Int, url: String, imageView: ImageView) {
        context?.let {
            GlideApp.with(context)
                .load(url)
                .placeholder(placeholder)
                .dontAnimate()
                .circleCrop()
                .into(imageView)
        }
    }

    fun displayCircleImage(context: Context?, url: String, imageView: ImageView) {
        // Uses R.drawable.head as the placeholder for circular URL images.
        displayCircleImage(context, R.drawable.head, url, imageView)
    }

    fun displayCircleImage(context: Context?, @DrawableRes res: Int, imageView: ImageView) {
        context?.let {
            GlideApp.with(context)
                .load(res)
                .dontAnimate()
                .circleCrop()
                .into(imageView)
        }
    }

    fun displayCornerImage(context: Context?, url: String, imageView: ImageView) {
        context?.let {
            // Center crop runs first, so the rounded corners (radius 10, margin 0, all corners)
            // are cut from the already cropped bitmap.
            val transformation = MultiTransformation(CenterCrop(), RoundedCornersTransformation(10, 0, RoundedCornersTransformation.CornerType.ALL))
            GlideApp.with(context)
                .load(url)
                .placeholder(R.drawable.default_picture)
                .apply(RequestOptions.bitmapTransform(transformation))
                .into(imageView)
        }
    }

    fun displayImage(context: Context?, @DrawableRes placeholder: Int, url: String, imageView: ImageView) {
        context?.let {
            GlideApp.with(context)
                .load(url)
                .placeholder(placeholder)
                .dontAnimate()
                .centerCrop()
                .into(imageView)
        }
    }

    fun displayImage(context: Context?, url: String?, imageView: ImageView) {
        // A null url skips the load entirely, so the ImageView keeps whatever it showed before and
        // no placeholder is set.
        url?.let { displayImage(context, R.drawable.default_picture, url, imageView) }
    }

    fun displayImage(context: Context?, file: File, imageView: ImageView) {
        context?.let {
            GlideApp.with(context)
                .load(file)
                .dontAnimate()
                .centerCrop()
                .into(imageView)
        }
    }

}

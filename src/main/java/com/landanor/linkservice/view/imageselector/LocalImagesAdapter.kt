/*
 * Shows a grid of local or remote photos and videos, with an optional add slot and delete badges.
 * getView inflates a new item view for each position and sizes it with layout params computed once
 * in init. It then passes the view to bindItem, which shows the add icon, hides the slot or loads
 * an image, depending on editStatus and the item's flags. loadImage loads pictures through
 * ImageLoader, while video thumbnails are built on an IO thread and set on the main thread. The
 * setters replace the list or mode and redraw, and delete taps are reported by position to the
 * registered listener.
 */
package com.landanor.linkservice.view.imageselector

import android.content.Context
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView

import com.landanor.linkservice.R
import com.landanor.linkservice.utils.glide.ImageLoader

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.io.File

class LocalImagesAdapter(
        private val context: Context,
        private var items: List<GridImgBean>,
        private val maxImageSize: Int) : BaseAdapter() {
    /**
     * Square cell params shared by every item view; width and height come from the same value
     * computed in init.
     */
    private val itemLayoutParams: AbsListView.LayoutParams
    private var itemHeight = 0
    /**
     * Receives the adapter position of the item whose delete badge was tapped; while null, taps do
     * nothing.
     */
    private var onDeleteListener: ((Int) -> Unit)? = null

    /**
     * True shows the add slot and delete badges; false hides the badges and the add slot, leaving
     * only images.
     */
    private var editStatus = true


    init {
        val display = context.resources.displayMetrics
        // A third of the screen width after subtracting 55 density-scaled pixels; for example,
        // 1080 px at density 3 gives (1080 - 165) / 3 = 305 px.
        val itemWidth = ((display.widthPixels - 55 * display.density) / 3 * 1).toInt()
        this.itemLayoutParams = AbsListView.LayoutParams(itemWidth, itemWidth)
    }

    private fun bindItem(photo: ImageView, delete: ImageView, video: ImageView, position: Int) {
        val item = items[position]
        if (editStatus) {
            // Cached slot while there is still room: show the add-photo icon
            if (maxImageSize >= items.size && item.isCache) {
                photo.visibility = View.VISIBLE
                photo.setImageResource(R.drawable.photograph)
                delete.visibility = View.GONE
            } else {
                // The badge shows unless the flag is exactly false.
                if (item.isShowDelPic != false) {
                    delete.visibility = View.VISIBLE
                } else {
                    delete.visibility = View.GONE
                }
                loadImage(photo, video, items[position].path, item.isFromNet, item.isVideo)
            }
        } else {
            delete.visibility = View.GONE
            // Outside edit mode the cached slot is hidden instead of showing the add icon.
            if (maxImageSize >= items.size && item.isCache) {
                photo.visibility = View.GONE
            } else {
                loadImage(photo, video, items[position].path, item.isFromNet, item.isVideo)
            }
        }
        // The listener gets this position, an index into items, so it refers to the list as it was
        // when bound.
        delete.setOnClickListener {
            onDeleteListener?.invoke(position) }
    }

    private fun loadImage(photo: ImageView,video:ImageView, path: String?, isNetSource: Boolean, isVideo: Boolean) {
        // Remote videos only show the play overlay; nothing is loaded into photo for them.
        if (isNetSource) {
            if (isVideo) {
                video.visibility = View.VISIBLE
            } else {
                video.visibility = View.GONE
                ImageLoader.displayImage(context, path, photo)
            }
            return
        }
        // A null path or a missing file returns early, leaving photo and video as the layout
        // inflated them.
        val file = File(path?:return)
        if (!file.exists()) {
            return
        }
        if (isVideo) {
            video.visibility = View.VISIBLE
            // Placeholder shown until the background thumbnail arrives.
            photo.setImageResource(R.drawable.default_picture)
            // Decoding runs on the IO scheduler and the bitmap is applied on the main thread; the
            // empty error consumer swallows failures, so a failed decode keeps the placeholder.
            Observable.just(path)
                    .map(VideoThumbnailFunction)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ImageViewBitmapConsumer(photo), Consumer<Throwable> { })
        } else {
            video.visibility = View.GONE
            ImageLoader.displayImage(context, file, photo)
        }
    }

    private object VideoThumbnailFunction : Function<String, Bitmap?> {

        @Throws(Exception::class)
        override fun apply(path: String): Bitmap? {
            return createThumbnail(path)
        }

        private fun createThumbnail(path: String): Bitmap? {
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND)
        }
    }

    private class ImageViewBitmapConsumer(private val imageView: ImageView) : Consumer<Bitmap?> {

        @Throws(Exception::class)
        override fun accept(bitmap: Bitmap?) {
            setBitmap(bitmap)
        }

        private fun setBitmap(bitmap: Bitmap?) {
            // A null thumbnail leaves the placeholder in place.
            if (null != bitmap) {
                imageView.setImageBitmap(bitmap)
            }
        }
    }

    override fun getCount(): Int {
        //at most maxImageSize
        return if (items.size > maxImageSize) {
            maxImageSize
        } else {
            items.size
        }
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A fresh view is inflated on every call, so each cell is bound from scratch.
        val view = LayoutInflater.from(this.context).inflate(R.layout.item_photo, parent, false)
        view.layoutParams = itemLayoutParams
        val photo = view.findViewById<View>(R.id.photo) as ImageView
        val delete = view.findViewById<View>(R.id.delete_pic) as ImageView
        val video = view.findViewById<View>(R.id.video) as ImageView
        this.bindItem(photo, delete, video, position)
        return view
    }


    fun setData(items: List<GridImgBean>) {
        this.items = items
        notifyDataSetChanged()
    }


    fun setEditStatus(editStatus: Boolean) {
        this.editStatus = editStatus
        notifyDataSetChanged()
    }

    fun setItemHeight(height: Int) {
        // Only a changed value triggers a redraw.
        if (height != this.itemHeight) {
            this.itemHeight = height
            notifyDataSetChanged()
        }
    }

    fun setOnDeleteListener(onDeleteListener: ((Int) -> Unit)) {
        this.onDeleteListener = onDeleteListener
    }
}

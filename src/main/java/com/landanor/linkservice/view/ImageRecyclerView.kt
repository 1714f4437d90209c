/*
 * Shows image thumbnails in a grid of square cells and opens a full-size preview of the tapped
 * one. attachImages builds a thumbnail list and a preview list from the same ImageData items. On
 * its first call it sizes the cells from the available width and creates the grid and adapter;
 * later calls only swap the lists in that adapter. Each cell's click listener reads the adapter's
 * preview list at the cell's current position.
 */
package com.landanor.linkservice.view

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.landanor.common.imagepreviewer.ImagePreviewActivity
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.work.ImageData
import com.landanor.linkservice.utils.glide.ImageLoader

/**
 * 描述：加载图片列表适配View
 *
 */
class ImageRecyclerView : RecyclerView {

    private val defaultColumns = 3

    private val defaultMaxCount = 9

    /**
     * Cell padding is the cell side divided by this; a 340 px cell gets 340 / 30 = 11 px on every
     * side.
     */
    private val paddingDivisor = 30

    constructor (context: Context) : super(context) {
        this.setHasFixedSize(true)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.setHasFixedSize(true)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        this.setHasFixedSize(true)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        return false
    }

    /**
     * 加载图片列表：加载完URL列表，设置适配器，显示图片列表View
     *
     * @param columns   显示列数，默认3列
     * @param maxCount  最大显示图片数，默认9个
     * @param spaceWidth 显示宽度，默认屏幕宽度减去自身及父布局的水平边距
     * @param watermark 是否加载带水印大图图片，默认false
     *
     */
    fun attachImages(images: List<ImageData>, columns: Int = defaultColumns, maxCount: Int = defaultMaxCount,
             spaceWidth: Int? = null, watermark: Boolean = false) {
        // An empty list hides the view and leaves the adapter as it was; a non-empty one makes the
        // view visible again after an earlier hide.
        visibility = if (images.isEmpty()) View.GONE else View.VISIBLE
        if (visibility == View.GONE) return
        val thumbnailList = ArrayList<String>()
        val originList = ArrayList<String>()
        // Only the first maxCount items get a thumbnail, but every item goes into the preview
        // list. Both keep the input order, so thumbnail i opens preview i.
        images.take(maxCount).forEach { thumbnailList.add(it.fullThumbnail)}
        images.forEach { originList.add(if (watermark) it.fullWatermark else it.fullOriginal)}

        // columns, spaceWidth and the cell size take effect only on the first call; later calls
        // keep the grid and cell size already set.
        if (adapter == null) {
            // Example: a 1080 px screen with 60 px of padding and margins on this view and its
            // ancestors gives 1020 px, so 3 columns make 340 px cells.
            val imageSize = spaceWidth ?: resources.displayMetrics.widthPixels - getTotalHorizontalPadding(this@ImageRecyclerView)

            layoutManager = GridLayoutManager(context, columns)
            adapter = ImageAdapter(thumbnailList, originList, imageSize / columns)
        } else {
            (adapter as ImageAdapter).updateImages(thumbnailList, originList)
        }
    }

    /**
     * Adds the left and right margins and padding of this view and of each ancestor, and stops at
     * the first parent that is not a View.
     */
    private fun getTotalHorizontalPadding(view: View): Int {
        var horizontalTotal = 0
        val parent = view.parent
        if (parent is View) {
            horizontalTotal += getTotalHorizontalPadding(parent)
        }
        val layoutParams = view.layoutParams
        if (layoutParams is MarginLayoutParams) {
            horizontalTotal += layoutParams.leftMargin + layoutParams.rightMargin
        }
        horizontalTotal += view.paddingLeft + view.paddingRight
        return horizontalTotal
    }

    /**
     * imageSize here is the side of one square cell, already divided by the column count.
     */
    private inner class ImageAdapter constructor(thumbnails: ArrayList<String>, origins: ArrayList<String>,
                private val imageSize: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val thumbnails = ArrayList<String>()
        private val origins = ArrayList<String>()

        init {
            updateImages(thumbnails, origins)
        }

        fun updateImages(thumbnails: ArrayList<String>, origins: ArrayList<String>) {
            this.thumbnails.clear()
            this.origins.clear()
            this.thumbnails.addAll(thumbnails)
            this.origins.addAll(origins)
            notifyDataSetChanged()
        }

        override fun getItemCount() = thumbnails.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindImage(holder as ImageViewHolder, position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createItemViewHolder(parent, viewType)
        }

        private fun createItemViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
            val imageView = ImageView(parent.context)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            var itemPadding = imageSize / paddingDivisor
            imageView.layoutParams = ViewGroup.LayoutParams(imageSize, imageSize)
            imageView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding)
            return ImageViewHolder(imageView)
        }

        private fun bindImage(holder: ImageViewHolder, position: Int) {
            ImageLoader.displayImage(this@ImageRecyclerView.context, thumbnails[position], holder.itemView as ImageView)
        }

        private inner class ImageViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

            init {
                itemView.setOnClickListener {
                    // adapterPosition is read at click time, so it follows moved items;
                    // NO_POSITION is ignored.
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    ImagePreviewActivity.start(it.context, origins, adapterPosition, R.drawable.default_picture)
                }
            }
        }
    }
}

/*
 * Lets the user pick up to nine photos into a grid, compresses each one and keeps two parallel
 * lists. paths holds the compressed file paths, and images holds the same entries plus a trailing
 * add-cell placeholder. Tapping the last cell while under nine photos opens the image selector for
 * the remaining count, and any other cell previews the photos from that position. Selected photos
 * arrive through addPictures, and a delete from the adapter removes the same index from both
 * lists.
 */
package com.landanor.linkservice.ui.common

import android.annotation.SuppressLint
import android.widget.AdapterView

import com.landanor.common.imagepreviewer.ImagePreviewActivity
import com.landanor.common.imagepreviewer.ImageSelector
import com.landanor.linkservice.R
import com.landanor.linkservice.utils.ImageCompressor
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.view.ItemGridView
import com.landanor.linkservice.view.imageselector.GridImgBean
import com.landanor.linkservice.view.imageselector.LocalImagesAdapter

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.File
import java.util.concurrent.TimeUnit

import android.support.v7.app.AppCompatActivity

import top.zibin.luban.OnCompressListener

class GridPhotoChooseHelper(
    private val activity: AppCompatActivity,
    igv: ItemGridView,
    takePhotoEnabled: Boolean = true,
    takeGalleryEnabled: Boolean = true
) {
    /**
     * Public so callers can read the chosen files; after init both lists gain and lose entries at
     * the same index, so paths[i] matches images[i].
     */
    val paths = ArrayList<String>()
    private val images = ArrayList<GridImgBean>()
    private val imagesAdapter = LocalImagesAdapter(activity, images, 9)


    private fun resetImages() {
        images.clear()
        // The placeholder stays last because new photos are always inserted at index 0.
        images.add(GridImgBean("", true))
    }

    @SuppressLint("CheckResult")
    fun addPictures(paths: List<String>) {
        // Waits 500 ms, then compresses on the main thread; each onSuccess prepends one file, so
        // files finishing later appear first.
        Single.just(paths)
            .delay(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { imgList ->
                ImageCompressor.compress(activity, imgList, 200, object : OnCompressListener {
                    override fun onSuccess(file: File?) {
                        file?.let {
                            this@GridPhotoChooseHelper.paths.add(0, it.path)
                            images.add(0, GridImgBean(it.path, false))
                            imagesAdapter.notifyDataSetChanged()
                        }
                    }

                    override fun onStart() {

                    }

                    override fun onError(e: Throwable?) {
                        // A file that fails is dropped with a short toast, and neither list
                        // changes.
                        ToastUtils.showShort(activity, "图片压缩失败!")
                    }

                })
            }
    }

    init {
        resetImages()
        imagesAdapter.setOnDeleteListener {
            images.removeAt(it)
            paths.removeAt(it)
            imagesAdapter.notifyDataSetChanged()
            ToastUtils.showShort(activity, "删除成功!")
        }
        igv.also {
            it.adapter = imagesAdapter
            it.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                if (position == imagesAdapter.count - 1 && paths.size < 9) {
                    // Remaining slots, e.g. six photos already chosen leave 9 - 6 = 3.
                    val takeNum = 9 - paths.size
                    val builder = ImageSelector.Builder()
                        .maxSelectCount(takeNum)
                        .setOnSelectPhotosListener { addPictures(it) }
                    builder.enableTakePhoto(takePhotoEnabled)
                    builder.enableTakeGallery(takeGalleryEnabled)
                    builder.show(activity.supportFragmentManager)
                } else {
                    ImagePreviewActivity.start(
                        activity,
                        paths,
                        position,
                        R.drawable.default_picture
                    )
                }
            }
        }
    }
}

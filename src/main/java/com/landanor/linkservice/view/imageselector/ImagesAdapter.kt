/*
 * Fills a grid with square ImageViews for an array of image URLs and hands each URL to
 * ImageLoader. Every cell shares one LayoutParams object sized from the screen width, so
 * setItemHeight resizes all cells at once and then redraws. setData swaps the array and redraws.
 * hashKeyForDisk and getDiskCacheDir build cache file names and folders, but getView does not call
 * them.
 */
package com.landanor.linkservice.view.imageselector

import android.content.Context
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView

import com.landanor.linkservice.R
import com.landanor.linkservice.utils.glide.ImageLoader

import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class ImagesAdapter (private val context: Context, private var imageUrls://数据集合
                                            Array<String>?
) : BaseAdapter() {
    /**
     * Serves only for change detection: the shared params keep the square width as their height
     * until setItemHeight passes a value other than 0.
     */
    private var itemHeight=0//每个条目的高
    private val itemLayoutParams:AbsListView.LayoutParams//每个条目的布局参数

    init {
        val metric = context.resources.displayMetrics//获取屏幕相关的属性
        // Item width is (screen width - 55dp) / 3. For example, 1080px at density 3 gives
        // (1080-165)/3 = 305px. Items start square.
        val width = ((metric.widthPixels-(metric.density*55))/3*1).toInt()//除数 3 是一行放置几张图片
        //根据屏幕宽度设置单个item布局
        itemLayoutParams=AbsListView.LayoutParams(width,width)
    }

    override fun getCount(): Int {
        return if (imageUrls==null) 0 else imageUrls!!.size
    }

    fun hashKeyForDisk(key:String):String {//将图片链接转成md5模式
        var cacheKey:String
        try {
            val mDigest = MessageDigest.getInstance("MD5")
            mDigest.update(key.toByteArray())
            cacheKey = toHex(mDigest.digest())
        } catch (e:NoSuchAlgorithmException){
            // If MD5 is unavailable, the decimal String hashCode is used instead of the hex
            // digest.
            cacheKey = key.hashCode().toString()
        }
        return cacheKey
    }
    private fun toHex(bytes:ByteArray):String {
        val builder = StringBuilder()
        for (aByte:Byte in bytes ) {
            // Masking with 0xFF makes the byte unsigned, so -1 becomes "ff". A byte of 10 becomes
            // "a" and is padded to "0a", which keeps every byte at two characters.
            val hex = Integer.toHexString(0xFF and aByte.toInt())
            if(hex.length ==1) builder.append('0')
            builder.append(hex)
        }
        return builder.toString()
    }
    //获取SD卡缓存路径
    fun getDiskCacheDir(context:Context, uniqueName:String):File {
        var  cachePath:String
        // External cache is used when storage is mounted or built in, falling back to cacheDir if
        // externalCacheDir is null; the directory itself is not created here.
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()){
            cachePath = (context.externalCacheDir ?: context.cacheDir).path
        } else {
            cachePath = context.cacheDir.path
        }
        return File(cachePath+File.separator+uniqueName)
    }

    override fun getItemId(position: Int): Long { return position.toLong() }

    override fun getItem(position: Int):Any? { return if (imageUrls==null) null else imageUrls!![position] }

    override fun getView(position: Int, convertView: View?, container: ViewGroup): View {
        var view = convertView//view实例
        if (view==null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_photo, container,false)
        }
        val imageView = view!!.findViewById<View>(R.id.photo) as ImageView//获取imageview
        imageView.scaleType= ImageView.ScaleType.CENTER_CROP//设置图片的显示类型
        // Overrides the inflated params so every cell uses the current item size.
        imageView.layoutParams=itemLayoutParams//设置条目参数
        ImageLoader.displayImage(context, imageUrls!![position], imageView)
        return imageView
    }
    fun setItemHeight(height:Int) {
        if (height == itemHeight){//高度没有变化时
        return
    }
        itemHeight=height//设置条目的高度
        // Changes the one shared params object, so after notifyDataSetChanged every cell picks up
        // the new height in getView.
        itemLayoutParams.height=itemHeight

        notifyDataSetChanged()//通知数据更改
    }
    //设置相关的数据
    fun setData(imageUrls:Array<String>){
        this.imageUrls=imageUrls
        notifyDataSetChanged()//通知数据更改
    }
}

/*
 * Carries a company announcement as a Parcelable whose images are kept as a JSON string and parsed
 * into ImageData objects only on request.
 */
package com.landanor.linkservice.pojo

import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.landanor.linkservice.pojo.work.ImageData
import kotlinx.android.parcel.Parcelize

/**
 * This is a plain class, not a data class, so it gets no generated equals or copy.
 */
@Parcelize
class Announce (
    val noticeId: Int = 0,
    val companyId: Int = 0,
    val deleted: Boolean = false,
    val createBy: Int = 0,
    val noticeTitle: String = "",
    val content: String = "",
    val userAvatar: String = "",
    private val imagesData: String = "",
    val location: String = "",
    val userName: String = "",
    val createTime: Long = 0,
    val updateTime: Long = 0,
    val noticeTime: Long = 0
) : Parcelable {
    /**
     * An empty imagesData gives a new empty list. Otherwise Gson parses the string again on each
     * call, and the TypeToken keeps the ArrayList<ImageData> element type.
     */
    fun getImagesData(): ArrayList<ImageData> = if (imagesData.isNotEmpty()) Gson().fromJson(imagesData, object : TypeToken<ArrayList<ImageData>>() {}.type) else arrayListOf()
}

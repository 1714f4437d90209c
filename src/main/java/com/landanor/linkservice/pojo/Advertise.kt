package com.landanor.linkservice.pojo

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 *   @Description: 广告
 */
@Parcelize
data class Advertise(
    val articleId: Int = 0,
    val coverUrl: String = "",
    val videoUrl: String = "",
    val title: String = "",
    val companyId: Int = 0,
    val content: String = "",
    val createTime: Long = 0,
    val forwardingAmount: Int = -1,
    val sortOrder: Int = 0
) : Parcelable

package com.landanor.linkservice.pojo

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * Person评分项 mainitem
 */
@Parcelize
data class MainItem(
        val achievementSettingId: Int = 0,
        val createTime: Long = 0,
        val mainItemRate: Float = 0.0f,
        val mainitemId: Int = 0,
        val mainitemName: String = "",
        val mainitemScore: Int = 0,
        val subItems: List<SubItem> = emptyList()
) : Parcelable

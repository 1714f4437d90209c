/*
 * Holds a user's summary text for one achievement setting, parcelable via @Parcelize; only summary
 * is mutable.
 */
package com.landanor.linkservice.pojo

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class PersonSummary(
        val achievementSettingId: Int = 0,
        var summary: String = "",
        val createBy: String = "",
        val createTime: Long = 0,
        val userId: Int = 0
) : Parcelable

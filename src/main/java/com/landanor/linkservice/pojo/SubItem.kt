/*
 * Holds one scored sub-item tied to its main item and achievement setting.
 */
package com.landanor.linkservice.pojo

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the code that writes and reads this class to a Parcel.
 */
@Parcelize
data class SubItem(
    val achievementSettingId: Int = 0,
    val mainitemId: Int = 0,
    val subitemId: Int = 0,
    val subitemName: String = "",
    val subitemScore: Int = 0,
    val defineScore: DefineScore = DefineScore()
) : Parcelable

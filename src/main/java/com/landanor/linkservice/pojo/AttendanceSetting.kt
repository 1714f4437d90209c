/*
 * Immutable attendance-setting record; @Parcelize generates its Parcelable code so instances can
 * travel inside a Parcel or Bundle.
 */
package com.landanor.linkservice.pojo

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class AttendanceSetting(
    val attendanceObjType: String,
    val companyId: Int,
    val errorRange: Int,
    val settingsId: Int,
    val settingsName: String,
    val signLatitude: Double,
    val signLocation: String,
    val signLongitude: Double
) : Parcelable

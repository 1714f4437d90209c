/*
 * Parcelable immutable summary record; every field defaults to zero or empty, allowing a
 * no-argument constructor.
 */
package com.landanor.linkservice.pojo.work

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class WorkSummary(
        val content:String = "",
        val sendTime:Long = 0,
        val waitNum:Int = 0,
        val workType:String = ""
): Parcelable

/*
 * Parcelable holder for a user's work score, its rate, and whether a score exists.
 */
package com.landanor.linkservice.pojo

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class WorkScoreModel(
    val userWorkScore:Float = 0f,
    val workScoreRate:Float = 0f,
    val containsWorkScore:Boolean = true
):Parcelable

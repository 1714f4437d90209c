/*
 * Pairs an employee's self score and reason with a leader's score and reason for one user id.
 */
package com.landanor.linkservice.pojo

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
 data class DefineScore(
     var employeeReason: String = "",
     var employeeScore: Int = 0,
     var leaderReason: String = "",
     var leaderScore: Int = 0,
     val userId: Int = 0,
) : Parcelable

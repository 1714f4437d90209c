/*
 * Named money entry held in Salary lists, parceled through generated code.
 */
package com.landanor.linkservice.pojo

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SalaryItem(

    val money: Float = 0f,

    val salaryEachName: String = ""

) : Parcelable

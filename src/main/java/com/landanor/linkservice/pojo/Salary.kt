/*
 * Immutable pay record with amounts and two SalaryItem lists; all fields default, allowing
 * no-argument construction.
 */
package com.landanor.linkservice.pojo

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Generated parceling requires SalaryItem to stay Parcelable.
 */
@Parcelize
data class Salary(
    val salaryId: Long = 0L,

    val payTime: Long = 0L,

    val title: String = "",

    val content: String = "",

    val pay: Float = 0f,

    val actualMoney: Float = 0f,

    val deduceMoney: Float = 0f,

    val allowanceList: List<SalaryItem> = emptyList(),

    val withholdList: List<SalaryItem> = emptyList()

) : Parcelable

/*
 * Parcelable value record of a fieldwork customer's id, name, phone, location and a user id.
 */
package com.landanor.linkservice.pojo

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class FieldworkCustomer(
    val customerId: Long = 0,
    val customerName: String = "",
    val customerPhone: String = "",
    val location: String = "",
    val userId: Int = 0
) : Parcelable

package com.landanor.linkservice.pojo

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class Indicator(
    val noticeNotReadFlag: Boolean = false,
    val salaryNotReadFlag: Boolean = false
) : Parcelable

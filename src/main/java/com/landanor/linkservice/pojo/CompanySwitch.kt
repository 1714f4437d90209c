package com.landanor.linkservice.pojo

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
class CompanySwitch(

    val companyId: Int = 0,// 公司
    val accountBindingPhone: Boolean = false, //是否允许绑定手机号 true允许绑定 false不允许绑定
    val addressBook: Boolean = true,//	通讯录公开  true公开 false不公开
    val fieldWorkInstant: Boolean = true, //外勤是否允许即时 true不允许 false允许
    val fieldWorkWaterMark: Boolean = true,
    val showPhoneNumber: Boolean = false,

) : Parcelable

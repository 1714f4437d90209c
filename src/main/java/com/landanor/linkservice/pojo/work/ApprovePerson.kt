package com.landanor.linkservice.pojo.work

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * 审批人员信息
 */
@Parcelize
class ApprovePerson(
    //审批人id
    var userId: Int = 0,
    var companyId: Int = 0, //公司信息
    var approveOrder: Int = 0 //1：代表第一审批人，2：第二审批人
) : Parcelable

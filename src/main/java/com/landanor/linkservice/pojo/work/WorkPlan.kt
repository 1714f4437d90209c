/*
 * Parcelable immutable work plan record; every field has a default, so it can be built with no
 * arguments.
 */
package com.landanor.linkservice.pojo.work

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class WorkPlan(
        val companyId:Int = 0,
        val createBy:Int = 0,
        val createTime:Long = 0,
        val deleted:Boolean = false,
        val planContent:String = "",
        val planTime:Long = 0,
        val planTitle:String = "",
        val updateTime:Long = 0,
        val userId:Int = 0,
        val workPlanId:Long = 0,
        val remind:String = "",
        val remindTime:Long = -1L,
        val planStatus:String = ""
) : Parcelable {
    /**
     * A remindTime of -1, the default, means no reminder is set; zero and above count as set.
     */
    fun hasRemindTime(): Boolean {
        return remindTime >= 0
    }
}

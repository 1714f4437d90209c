package com.landanor.linkservice.pojo.userstatus

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * courseId	integer 栏目id
roleId	integer 角色id
createTime	long 创建时间
departmentName string 部门
course string 栏目
roleName string 角色名称
 */
@Parcelize
class GrowthBean(
    val courseId: Int = 0,
    val departmentId: Int = 0,
    val roleId: Int = 0,
    val createTime: Long = 0L,
    val departmentName: String = "",
    val course: String = "",
    val roleName: String = ""
) : Parcelable

/*
 * Describes one department node in a tree linked by parentId, with manager, member count and
 * member ids, passable via Parcelable, plus pinyin keys derived from its name.
 */
package com.landanor.linkservice.pojo

import android.os.Parcelable

import com.landanor.linkservice.utils.PinyinUtils

import kotlinx.android.parcel.Parcelize

/**
 *    Name: 部门
 *    Note: 通用实体
 */

@Parcelize
data class Department(
    val childrenDepartment: Boolean = false,//是否有子部门
    val departmentId: Int = 0,// 部门id
    val departmentManagerId: Int = 0,// 部门负责人id
    val departmentManagerName: String = "",//部门负责人名字
    val departmentMemberNum: Int = 0,//	部门人数
    val departmentName: String = "",// 部门名称
    val parentId: Int = 0,//	父级部门id
    val sortOrder : Int = -1,
    val departmentMemberIds : List<Int> = emptyList()

) : Parcelable {
    /**
     * Recomputed from departmentName on every read; as a body property it is not parcelled.
     */
    val firstSpell: String get() = PinyinUtils.getFirstSpell(departmentName)
    /**
     * Full pinyin of the name, also recomputed on every read.
     */
    val py: String get() = PinyinUtils.getPinyin(departmentName)
}

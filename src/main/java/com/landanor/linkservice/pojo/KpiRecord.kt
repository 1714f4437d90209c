/*
 * Holds one achievement record with its setting and template ids, year, time type, assigned users
 * and department ids.
 */
package com.landanor.linkservice.pojo

/**
 * Every property has a default, so an instance can be built with no arguments; publishState and
 * completed default to true, not false.
 */
data class KpiRecord(
    val achievementName: String = "",
    val achievementSettingId: Int = 0,
    val achievementTemplateId: Int = 0,
    val achievementTemplateName: String = "",
    val achievementTimeType: String = "",
    val achievementUsers: List<User> = emptyList(),
    val achievementYear: Int = 0,
    val defineModuleName: String = "",
    val departmentIds: List<Int> = emptyList(),
    val detailTime: String = "",
    val note: String = "",
    val publishState: Boolean = true,
    val completed: Boolean = true,
    val updateTime: Long = 0,
)

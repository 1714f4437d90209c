/*
 * Groups one department's achievement records; every field has a default, so it can be built
 * empty.
 */
package com.landanor.linkservice.pojo

data class SubordinateList(
    val departmentId: Int = 0,
    val departmentName: String = "",
    val userAchievementList: List<KpiAchievement> = listOf<KpiAchievement>()
)

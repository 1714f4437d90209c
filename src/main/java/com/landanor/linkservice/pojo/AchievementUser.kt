/*
 * Holds one employee's achievement record as a Parcelable data class, with every field defaulting
 * to zero or false. Only generalScore has behavior: the value -1 marks it invalid, and the
 * formatter then shows a placeholder instead of a number.
 */
package com.landanor.linkservice.pojo

import android.os.Parcelable
import com.landanor.linkservice.utils.DigitUtil
import kotlinx.android.parcel.Parcelize

/**
 *  @Description: 绩效首页员工相关绩效
 */
@Parcelize
data class AchievementUser(
    val achievementSettingId: Int = 0,
    val departmentId: Int = 0,
    val employeeCompleted: Boolean = false,
    val employeeId: Int = 0,
    val employeeTotalScore: Int = 0,
    val generalScore: Float = 0f,
    val leaderCompleted: Boolean =false,
    val leaderId: Int = 0,
    val leaderTotalScore: Int = 0,
    val rankingNum: Int = 0,
    val updateTime: Long = 0,
    val needTodo: Boolean = false
): Parcelable {
    /**
     * generalScore 为 -1 时视为无效
     */
    fun isGeneralScoreValid(): Boolean = generalScore != -1f

    /**
     * Example: a generalScore of -1f yields "--", while 87.5f is passed with 1 to
     * DigitUtil.format.
     */
    fun getFormatGeneralScore(): String =
        if (isGeneralScoreValid()) DigitUtil.format(generalScore, 1) else "--"
}

/*
 * Counts attendance, lateness, diaries, fieldwork, early leaves and missed attendance; leaveNums
 * alone is a Float, so leave can hold fractional amounts.
 */
package com.landanor.linkservice.pojo

data class KpiWorkSummary(
    val attendanceNums: Int = 0,
    val beLateNums: Int = 0,
    val diaryNums: Int = 0,
    val fieldworkNums: Int = 0,
    val leaveEarlyNums: Int = 0,
    val leaveNums: Float = 0f,
    val noAttendanceNums: Int = 0,
)

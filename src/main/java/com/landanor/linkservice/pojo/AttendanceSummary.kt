/*
 * Per-user attendance counts; every field has a default, so a no-argument constructor exists.
 */
package com.landanor.linkservice.pojo

data class AttendanceSummary(
    val departmentName: String = "",
    val name: String = "",
    val userId: Int = 0,
    val earlyOff: Int = 0,
    val fieldworkNum: Int = 0,
    val lateOn: Int = 0,
    val leave: Int = 0,
    val nosignNum: Int = 0
)

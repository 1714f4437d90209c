package com.landanor.linkservice.pojo

/**
 * AttendanceDetailItem
 *
 */

data class AttendanceDetailItem(
		val earlyOff: Int = 0,
		val earlyoffMinute: Int = 0,
		val lateOn: Int = 0,
		val lateonMinute: Int = 0,
		val nosignNum: Int = 0,
		val signTime: Long = 0,
		val signinTime: Long = 0,
		val signoutTime: Long = 0,
		val userId: Int = 0
)

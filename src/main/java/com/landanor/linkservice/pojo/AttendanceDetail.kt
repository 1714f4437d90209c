package com.landanor.linkservice.pojo

/**
 * AttendanceDetail
 *
 */

data class AttendanceDetail(
		val detail: List<AttendanceDetailItem> = listOf(),
		val total: Int = 0
)

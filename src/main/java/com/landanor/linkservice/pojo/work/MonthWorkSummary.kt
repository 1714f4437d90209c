/*
 * Holds a plan day and its status, both strings that default to empty.
 */
package com.landanor.linkservice.pojo.work

data class MonthWorkSummary(
    val planDay: String = "",
    val planStatus: String = ""
)

/*
 * Immutable value holder whose fields all default to zero or empty.
 */
package com.landanor.linkservice.pojo.work

data class WorkHoldingMessage(
        val commentNum:Int = 0,
        val commentTime:Long = 0,
        val content:String = "",
        val workType:String = ""
)

/*
 * Single-field immutable holder of a count, defaulting to zero.
 */
package com.landanor.linkservice.pojo.work

data class WorkPlanNumber(
        val workPlanNotCompletedNum:Int = 0
)

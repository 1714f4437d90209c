/*
 * Maps each task state to a display label and a color resource.
 */
package com.landanor.linkservice.pojo.work

import com.landanor.linkservice.R

enum class TaskEnum(val status: String, val color: Int) {
    WAIT("待完成", R.color.colorPrimary),
    EXECUTING("执行中", R.color.colorffab51),
    /**
     * CONFIRM uses the same label and color as EXECUTING, so the two look the same.
     */
    CONFIRM("执行中", R.color.colorffab51),
    COMPLETED("已完成", R.color.colorPrimary),
    OVERDUE("已过期", R.color.colorff5151)
}

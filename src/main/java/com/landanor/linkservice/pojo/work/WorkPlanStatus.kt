/*
 * Three plan states, each paired with its display string in status.
 */
package com.landanor.linkservice.pojo.work

enum class WorkPlanStatus(val status:String){
    WAIT("未完成"),
    COMPLETED("已完成"),
    OVERDUE("过期");
}

/*
 * Lists three course kinds, each carrying a display label in typeString.
 */
package com.landanor.linkservice.pojo.userstatus

enum class CourseEnum(val typeString: String) {
    ENTRY("入职"),
    JOB_TRANSFER("转岗"),
    DIMISSION("离职")
}

/*
 * Adds diary id, type and update fields to BaseWork, whose constructor receives no values.
 */
package com.landanor.linkservice.pojo.work

import java.io.Serializable

data class Journal(val diaryId: Int = 0,
                   val diaryType: String = "",
                   val updateBy: Int = 0,
                   val updateTime: Long = 0) : BaseWork(), Serializable

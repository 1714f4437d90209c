/*
 * One executor's status on a task; LitePal can store it and Java serialization can carry it.
 */
package com.landanor.linkservice.pojo.work

import java.io.Serializable
import org.litepal.crud.DataSupport

/**
 * Serializable matters here because Task holds lists of this type.
 */
data class TaskExecutor(val taskId: Int = 0,
                        val companyId: Int = 0,
                        val executeStatus: String = "",
                        val executeUserId: Int = 0,
                        val executeTime: Long = 0,
                        val executeUserName: String = "") : DataSupport(), Serializable

/*
 * Describes a task with its publisher, time span, status, title and executors, serializable as a
 * whole.
 */
package com.landanor.linkservice.pojo.work

import java.io.Serializable

/**
 * Both executor lists default to empty. Generated equals and hashCode cover only these constructor
 * properties, not anything inherited from BaseWork.
 */
data class Task(val publishUserId: Int = 0,
                val publishUserName: String = "",
                val publishUserAvatar: String = "",
                val startTime: Long = 0,
                val endTime: Long = 0,
                val taskId: Int = 0,
                val taskStatus: String = "",
                val taskTitle: String = "",
                val executorList: List<TaskExecutor> = listOf(),
                val taskExecuteList: List<TaskExecutor> = listOf()
) : BaseWork(), Serializable

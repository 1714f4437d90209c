package com.landanor.linkservice.pojo.work

import java.io.Serializable

/**
 * 申请审批表
 */
data class ApplyApprove(val applyId: Int = 0 //申请id
) : Approve(), Serializable

package com.landanor.linkservice.pojo.work

import java.io.Serializable

/**
 * 任务表
 */
data class Apply(
    val applyId: Int=0  //申请id
    , val applyStatus: String=""//申请状态
    , val updateBy: Int=0  //更新者id user id
    , val updateTime: Long=0  //更新时间
    , val approveList: List<ApplyApprove> = emptyList()//审批人员
) : BaseWork(), Serializable

package com.landanor.linkservice.pojo.work

import java.io.Serializable
import org.litepal.crud.DataSupport

/**
 * 审批表
 */
open class Approve( val userId: Int = 0 //审批人id user id
                    , val userName: String = ""
                    , val companyId: Int = 0 //公司id
                    , val approveOrder: Int = 0 //审批顺序
                    , val approveStatus: String = ""
                    , val approveTime: Long = 0
                    , val changeTimes: Int = 0
                    , val changeTo: String = ""
) : DataSupport(), Serializable

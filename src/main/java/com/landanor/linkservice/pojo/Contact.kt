package com.landanor.linkservice.pojo

/**
 * Description 联系人
 * @param type 角色（入职待审核0，入职已驳回1，待入职2，待离职3，已离职4，管理员5，负责人6，员工7，财务8，boss9）
 */
class Contact(
    var user: User? = null,
    val department: Department? = null,
    var character: String = "",
    var type : Int = -1
)

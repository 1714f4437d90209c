package com.landanor.linkservice.pojo.db

import java.io.Serializable

import org.litepal.crud.DataSupport

/**
 *  外勤打卡   数据库
 */
class FieldworkDb(
    var userId: Int = 0,

    var draftTime: Long = 0, //保存草稿的时间

    var imagesData: String = "", //上传的图片数据

    var latitude: Double = 0.0,

    var longitude: Double = 0.0,

    var location: String = "",//定位处地址

    var fieldworkLabel: String = "",//标题

    var note: String = "",

    var labelData: String = "", //标签数据

    var selectedUsers: String = ""//提醒人 名单集合
) : DataSupport(), Serializable

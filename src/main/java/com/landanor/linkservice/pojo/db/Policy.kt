package com.landanor.linkservice.pojo.db

import java.io.Serializable

import org.litepal.crud.DataSupport

/**
 *  制度收藏
 */
data class Policy(
    var companyId: Int = 0,

    var userId: Int = 0,

    var companySystemId: Int = 0,

    var fileName: String = "",

    var fileUrl: String = "",

    var localPath: String = "",

    var suffix: String = "",

    var size: Long = 0,

    var uploadTime: Long = 0,

    var favouriteTime: Long = 0,

    var favourite: Boolean = false  //收藏或取消状态

):DataSupport(),Serializable

package com.landanor.linkservice.pojo

import java.io.Serializable

/**
 * AppVersion
 *
 * fileName：更新 APP 文件名
 * fileSize： 更新文件的大小
 * updateTime：更新内容的更新时间
 * packageName：更新 APP 包名
 * updatedContent：更新说明
 * versionCode：更新版本号（整形）
 * versionName：更新版本名称
 * md5：文件 md5 值
 * descrip：描述
 * testVersion：是否测试版本
 *
 */
class AppVersion(
        var fileName:String = "",
        var fileSize:Long = 0,
        var updateTime:Long = 0,
        var packageName:String = "",
        var updatedContent:String = "",
        var versionCode:Int = 0,
        var versionName:String ="",
        var md5:String = "",
        var descrip:String = "",
        var testVersion:Boolean = false
): Serializable

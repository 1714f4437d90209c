/*
 * Process-wide update flags; UpdateAppService sets versionDownloadingFlag while downloading.
 */
package com.landanor.linkservice.appupdate

object UpdateConstants {
    //是否是测试包
    const val isTestVersion: Boolean = false
    //是否正在下载新版本中
    var versionDownloadingFlag: Boolean = false
}

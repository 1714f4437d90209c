/*
 * Serializable record of a file's size, URL and content type.
 */
package com.landanor.linkservice.pojo.work

import java.io.Serializable

class SnapShot(val fileSize: Long = 0,
               val originalUrl: String = "",
               val contentType: String = "") : Serializable

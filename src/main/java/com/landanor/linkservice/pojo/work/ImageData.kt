/*
 * Holds one image's size, content type and relative paths. Each full* getter builds an absolute
 * URL by prefixing the fixed host on every read.
 */
package com.landanor.linkservice.pojo.work

import org.litepal.crud.DataSupport
import java.io.Serializable

data class ImageData(val fileSize: Long = 0,
                     val watermarkUrl: String = "",
                     val originalUrl: String = "",
                     val thumbnailUrl: String = "",
                     val contentType: String = "") : DataSupport(), Serializable {
    /**
     * No slash is inserted, so a stored path must start with one.
     */
    val fullOriginal: String
        get() = "https://files.example" + originalUrl
    val fullThumbnail: String
        get() = "https://files.example" + thumbnailUrl
    val fullWatermark: String
        get() = "https://files.example" + watermarkUrl
}

package com.landanor.linkservice.utils

import java.io.File
import java.security.MessageDigest

/**
 * MD5 check of a downloaded file.
 */
object MD5Utils {
    /**
     * The file's bytes, or null when it cannot be read (missing, or a directory).
     */
    fun getBytes(path: String): ByteArray? = try {
        File(path).readBytes()
    } catch (e: Exception) {
        null
    }

    /**
     * Lower-case hex, 32 characters; empty for null bytes.
     */
    fun getMD5(bytes: ByteArray?): String {
        if (bytes == null) return ""
        return MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { String.format("%02x", it) }
    }
}

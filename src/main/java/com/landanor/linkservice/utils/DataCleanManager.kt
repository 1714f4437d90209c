package com.landanor.linkservice.utils

import android.content.Context
import java.io.File
import java.util.Locale

/**
 * Size and clearing of the app's internal and external cache folders.
 */
object DataCleanManager {
    /**
     * Under 1 KB reads "0K"; otherwise "12.50K", "3.20M" or "1.05G".
     */
    fun getTotalCacheSize(context: Context): String {
        val size = sizeOf(context.cacheDir) + sizeOf(context.externalCacheDir)
        if (size < 1024) return "0K"
        val units = arrayOf("K", "M", "G")
        var value = size / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.getDefault(), "%.2f%s", value, units[unit])
    }

    /**
     * Deletes what the cache folders hold, keeping the folders.
     */
    fun cleanCacheData(context: Context) {
        listOf(context.cacheDir, context.externalCacheDir).forEach { dir ->
            dir?.listFiles()?.forEach { it.deleteRecursively() }
        }
    }

    private fun sizeOf(file: File?): Long =
            file?.walkTopDown()?.filter { it.isFile }?.map { it.length() }?.sum() ?: 0L
}

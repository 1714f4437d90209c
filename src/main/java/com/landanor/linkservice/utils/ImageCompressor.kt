/*
 * Wraps the Luban builder so callers can compress one file, one path or a list of paths with the
 * same setup: a size threshold, an output directory and a listener that gets the results. Each
 * overload without a size passes 200 to the overload that takes one.
 */
package com.landanor.linkservice.utils

import android.content.Context
import android.os.Environment
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener
import java.io.File

class ImageCompressor {
    companion object {
        fun compress(
            context: Context,
            imageFile: File,
            ignoreSize: Int,
            listener: OnCompressListener
        ) {
            // Output goes to the app's external pictures directory, or to the internal filesDir
            // when getExternalFilesDir returns null, for example when shared storage is
            // unavailable.
            Luban.with(context)
                .load(imageFile)
                .ignoreBy(ignoreSize)
                .setTargetDir((context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir).absolutePath)
                .setCompressListener(listener)
                .launch()
        }

        fun compress(context: Context, imageFile: File, listener: OnCompressListener) {
            ImageCompressor.compress(context, imageFile, 200, listener)
        }

        fun compress(
            context: Context,
            imagePath: String,
            ignoreSize: Int,
            listener: OnCompressListener
        ) {
            Luban.with(context)
                .load(imagePath)
                .ignoreBy(ignoreSize)
                .setTargetDir((context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir).absolutePath)
                .setCompressListener(listener)
                .launch()
        }

        fun compress(context: Context, imagePath: String, listener: OnCompressListener) {
            ImageCompressor.compress(context, imagePath, 200, listener)
        }

        fun compress(
            context: Context,
            imagePaths: List<String>,
            ignoreSize: Int,
            listener: OnCompressListener
        ) {
            Luban.with(context)
                .load(imagePaths)
                .ignoreBy(ignoreSize)
                .setTargetDir((context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir).absolutePath)
                .setCompressListener(listener)
                .launch()
        }

        /**
         * Uses the same 200 default as the single-image overloads, so all three input kinds behave
         * alike when no threshold is given.
         */
        fun compress(context: Context, imagePaths: List<String>, listener: OnCompressListener) {
            ImageCompressor.compress(context, imagePaths, 200, listener)
        }


    }
}

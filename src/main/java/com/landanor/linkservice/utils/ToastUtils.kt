package com.landanor.linkservice.utils

import android.content.Context
import android.widget.Toast

/**
 * Short toasts on the application context; a null context shows nothing.
 */
object ToastUtils {
    fun showShort(context: Context?, message: String) {
        context?.let { Toast.makeText(it.applicationContext, message, Toast.LENGTH_SHORT).show() }
    }

    fun showShortLoadFail(context: Context?) = showShort(context, "加载失败")

    fun showShortLoadFinish(context: Context?) = showShort(context, "没有更多数据了")
}

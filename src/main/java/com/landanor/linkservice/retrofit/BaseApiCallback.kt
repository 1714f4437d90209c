/*
 * Turns each response or failure of a Single request into a toast, a login prompt or a call to
 * onResult. It then always calls onFinish, so subclasses can end UI work such as a progress
 * dialog. Subclasses supply onSubscribe, onResult and onFinish, and onResult runs only when the
 * server reports success.
 */
package com.landanor.linkservice.retrofit

import com.landanor.linkservice.app.MyApplication
import com.landanor.linkservice.pojo.http.HttpResponse
import com.landanor.linkservice.ui.base.LoginHintDialogActivity
import com.landanor.linkservice.utils.ToastUtils
import io.reactivex.SingleObserver
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

abstract class BaseApiCallback<T> : SingleObserver<HttpResponse<out T?>> {
    override fun onSuccess(model: HttpResponse<out T?>) {
        if (!model.status) {
            // For example, a failed response with errorCode 1030 opens the login dialog with the
            // server message instead of a toast, and onResult is skipped.
            when (model.errorCode) {
                1001, 1030, 900001 -> LoginHintDialogActivity.showLoginDialog(
                    MyApplication.context!!, model.message
                )

                else -> showToast(model.errorCode, model.message)
            }
        } else {
            onResult(model.data)
        }
        onFinish()
    }

    override fun onError(e: Throwable) {

        e.printStackTrace()
        if (e is HttpException) {
            // HTTP错误

            val statusCode = e.code()

            // A 502 shows its fixed text, while any code not listed, such as 401, falls back to
            // the exception's own message.
            var logMessage = when (statusCode) {
                500 -> "服务器异常，请稍后再试(500)"
                502 -> "服务器异常，请稍后再试(502)"
                504 -> "无法连接到服务器(504)"
                403 -> "服务器异常，请稍后再试(403)"
                404 -> "服务器异常，请稍后再试(404)"
                else -> e.message
            }

            showToast(statusCode, logMessage)
        } else {

            // 提示用户网络连接失败
            val message = when (e) {
                is SocketTimeoutException -> "网络请求超时,请重试"
                is ConnectException -> "服务器连接失败,请稍后重试"
                is UnknownHostException -> "网络连接失败,请检查网络"
                else -> "加载失败"
            }

            showToast( code = 0, message = message)
        }
        onFinish()
    }

    private fun showToast(code: Int, message: String?) {
        ToastUtils.showShort(MyApplication.context, message.toString())
    }

    abstract fun onResult(model: T?)

    abstract fun onFinish()
}

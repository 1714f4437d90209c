/*
 * Ties each request to the screen's disposables and shows a progress dialog on subscribe, which
 * onFinish dismisses after either success or error.
 */
package com.landanor.linkservice.retrofit

import com.landanor.linkservice.ui.base.BaseInterface
import io.reactivex.disposables.Disposable

/**
 * 展示进度框的Callback,如果需要不展示进度框,请使用SilenceApiCallback
 *
 */

abstract class ApiCallback<T>(val context: BaseInterface):BaseApiCallback<T>() {

    override fun onSubscribe(d: Disposable) {
        context.addDisposable(d)
        context.showProgressDialog()
    }



    override fun onFinish() {
        context.dismissProgressDialog()
    }
}

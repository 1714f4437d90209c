/*
 * Registers each request's disposable with the screen but shows no progress dialog, so onFinish
 * has nothing to undo.
 */
package com.landanor.linkservice.retrofit

import com.landanor.linkservice.ui.base.BaseInterface
import io.reactivex.disposables.Disposable

/**
 * 不展示进度框的回调
 *
 */

abstract class SilenceApiCallback<T>(val context: BaseInterface):BaseApiCallback<T>() {

    override fun onSubscribe(d: Disposable) {
        context.addDisposable(d)
    }

    override fun onFinish() {
    }

}

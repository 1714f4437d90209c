/*
 * Collects Rx subscriptions so a screen can release them together on destroy.
 */
package com.landanor.linkservice.ui.base

import io.reactivex.disposables.Disposable

interface DisposeAware {
    fun addDisposable(disposable: Disposable)

    fun dispose()
}

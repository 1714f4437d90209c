/*
 * Contract for showing and hiding a progress dialog.
 */
package com.landanor.linkservice.ui.base

interface LoadingAware {
    fun showProgressDialog()

    fun dismissProgressDialog()
}

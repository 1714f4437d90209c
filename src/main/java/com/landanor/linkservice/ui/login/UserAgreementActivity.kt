/*
 * Shows a service agreement page in a WebView with zoom turned off. A WebViewClient shows the base
 * progress dialog and hides the error view when a page starts, dismisses the dialog when it
 * finishes, and shows the error view when loading fails. Tapping the error view reloads the page.
 */
package com.landanor.linkservice.ui.login

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.landanor.linkservice.R
import com.landanor.linkservice.retrofit.ServerSetting
import com.landanor.linkservice.ui.base.KtBaseActivity

import kotlinx.android.synthetic.main.activity_user_agreement.*

class UserAgreementActivity : KtBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_agreement)
        tb_user_agreement.setTitle("示例服务协议")
        initWebView()
    }

    private fun initWebView() {
        with(web_view.settings) {
            // All zoom is turned off, so the agreement shows at a fixed scale.
            builtInZoomControls = false
            setSupportZoom(false)
            displayZoomControls = false
        }
        web_view.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                dismissProgressDialog()
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                showProgressDialog()
                // The error view is hidden at each start, so a successful reload clears an earlier
                // failure.
                net_error.visibility = View.GONE
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                net_error.visibility = View.VISIBLE
            }
        }
        // The client is set before this load, so the first page's start and finish callbacks drive
        // the dialog.
        web_view.loadUrl(ServerSetting.url("https://agreement.example/xieyi.html"))
        net_error.setOnClickListener { web_view.reload() }
    }
}

/*
 * Loads a web page and lets its JavaScript fill in a share menu in the title bar through the
 * bridge registered as JSInterface. When the page calls shareMiniProgram, the bridge stores the
 * share fields, the activity keeps the cover URL and article id, and the share icon is set up on
 * the UI thread. Picking a share target reports a forwarding count, loads the cover as a bitmap
 * with Glide and passes it back to the bridge, which calls WeiXinRegister. Stepping back through
 * the web history restores the start title and replaces the share menu with an empty one.
 */
package com.landanor.linkservice.ui.main

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebViewClient
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.app.GlideApp
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.ServerSetting
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.view.TitleBar
import com.landanor.linkservice.weixin.ShareBottomFragment
import com.landanor.linkservice.weixin.WeiXinRegister
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_promotion.*

class PromotionActivity : KtBaseActivity() {
    // Called from the page's JavaScript to hand over the data to share
    private inner class ShareBridge {
        /**
         * These start empty and are filled only when the page calls shareMiniProgram; each later
         * call overwrites them.
         */
        private var path: String = ""
        private var title: String = ""
        private var desc: String = ""
        private var backCompatibleUrl: String = ""

        /**
         * Both share functions pass the same stored fields; they differ only in which
         * WeiXinRegister function gets them.
         */
        fun shareMiniProgramWithCover(bitmap: Bitmap?) = WeiXinRegister.shareMiniProgram(this@PromotionActivity, path, title, desc, backCompatibleUrl, bitmap)

        fun shareWebpageWithCover(bitmap: Bitmap?) = WeiXinRegister.shareWebpage(this@PromotionActivity, path, title, desc, backCompatibleUrl, bitmap)

        /**
         * This annotation exposes the method to page JavaScript under the name given in
         * addJavascriptInterface. WebView runs such calls off the main thread.
         */
        @JavascriptInterface
        fun shareMiniProgram(path: String, title: String, desc: String, backCompatibleUrl: String, coverUrl: String) {
            this.path = path
            this.title = title
            this.desc = desc
            this.backCompatibleUrl = backCompatibleUrl


            // If backCompatibleUrl has no numeric "id" query parameter, the parse throws and
            // articleId is reset to 0, so no forwarding count is reported; coverUrl is assigned
            // first, so it is still updated.
            try {
                this@PromotionActivity.coverUrl = coverUrl
                this@PromotionActivity.articleId = Uri.parse(backCompatibleUrl).getQueryParameter("id")!!.toInt()
            } catch (e: Exception) {
                this@PromotionActivity.articleId = 0
            }

            // The title bar is a view, so its update is posted to the UI thread instead of running
            // on the bridge thread.
            runOnUiThread {
                setupShareMenu()
            }
        }
    }

    private val shareBridge = ShareBridge()


    private var coverUrl = ""
    private var articleId = 0
    // This runs each time the page supplies share data; it sets the title again and replaces the
    // menu action.
    private fun setupShareMenu() {
        title_bar.setTitle("详情")
        title_bar.setMenuWithIcon(R.drawable.share_background) {
            ShareBottomFragment()
                    .onSessionClick {
                        reportForwardingAmount()
                        // The count is reported before the cover loads, so a tap is counted even
                        // if no bitmap arrives; the share itself starts only in onResourceReady.
                        GlideApp.with(this)
                                .asBitmap()
                                .load(coverUrl)
                                .into(object : SimpleTarget<Bitmap>() {
                                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                        shareBridge.shareMiniProgramWithCover(resource)
                                    }
                                })
                    }
                    .onMomentClick {
                        reportForwardingAmount()
                        GlideApp.with(this)
                                .asBitmap()
                                .load(coverUrl)
                                .into(object : SimpleTarget<Bitmap>() {
                                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                        shareBridge.shareWebpageWithCover(resource)
                                    }
                                })
                    }.show(supportFragmentManager, "share_dialog")
        }
    }

    private fun showPromotionTitle() {
        title_bar.setTitle("宣传推广")
        // Icon id 0 with an empty action leaves a menu that does nothing when tapped, so the
        // previous page's share action can't fire.
        title_bar.setMenuWithIcon(0) {}
    }

    private fun reportForwardingAmount() {
        // Fire-and-forget: results and errors are ignored, so a failed report is silent.
        if (articleId == 0) return
        AppClient.apiStore.addForwardingAmount(articleId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, {})
    }

    override fun onBackPressed() {
        // Back first walks the WebView history. Each step back resets the title and menu, even if
        // the earlier page had set up sharing, and only an empty history closes the activity.
        if (web_view.canGoBack()) {
            showPromotionTitle()
            web_view.goBack()
        } else super.onBackPressed()
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promotion)

        title_bar.setTitle("宣传推广")
        title_bar.style(TitleBar.STYLE.BLUE)

        web_view.settings.javaScriptEnabled = true
        // LOAD_NO_CACHE makes each load ignore cached content, so the page always reflects the
        // server's current state.
        web_view.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        web_view.addJavascriptInterface(shareBridge, "JSInterface")
        web_view.webChromeClient = WebChromeClient()
        web_view.webViewClient = WebViewClient()
        // The companyId is built into the query by string interpolation, so a null company puts
        // the text "null" there. The address is then passed through ServerSetting.url before
        // loading.
        web_view.loadUrl(ServerSetting.url("https://promotion.example?companyId=${AuthManager.getUserInfo(this).company?.companyId}"))
    }
}

/*
 * About page: the app's name and version, and the service phone asked from the server, which
 * opens the dialler when tapped.
 */
package com.landanor.linkservice.ui.mine

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.landanor.linkservice.R
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.view.TitleBar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_about_us.*

class AboutUsActivity : KtBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        tb_about_us.style(TitleBar.STYLE.BLUE)
        tb_about_us.setTitle("关于我们")
        // versionName comes from the installed package's own info, with no server call.
        tv_version.text = "版本 " + packageManager.getPackageInfo(packageName, 0).versionName
        // The request runs on the io scheduler and the reply is handled on the main thread, where
        // the views may be touched.
        AppClient.apiStore.queryServicePhone()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<Any?>(this) {
                    override fun onResult(model: Any?) {
                        // A null result leaves the phone text and its tap handling as the layout
                        // set them.
                        val phone = model?.toString() ?: return
                        tv_service_phone.text = "客服电话：$phone"
                        tv_service_phone.setOnClickListener {
                            // ACTION_DIAL only fills the dialler with the number; the user still
                            // places the call.
                            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
                        }
                    }
                })
    }
}

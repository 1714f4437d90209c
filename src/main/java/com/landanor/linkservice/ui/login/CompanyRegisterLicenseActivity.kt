/*
 * This screen is the second step of company sign-up. It receives the field map from the first
 * step, lets the user pick one business licence image, and submits everything as one multipart
 * register request. The map arrives as a Serializable extra under "params". The picker callback
 * stores the chosen path in licensePath, and submitRegister reads it. On success the screen shows
 * a toast and opens the login screen.
 */
package com.landanor.linkservice.ui.login

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import com.tbruyelle.rxpermissions2.RxPermissions
import com.landanor.common.imagepreviewer.ImageSelector
import com.landanor.linkservice.R
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.utils.glide.ImageLoader
import com.landanor.linkservice.view.TitleBar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import okhttp3.MultipartBody

class CompanyRegisterLicenseActivity : KtBaseActivity() {
    companion object {
        /**
         * HashMap is Serializable, which is how the map travels inside the intent.
         */
        fun start(context: Context, params: HashMap<String, String>) {
            context.startActivity(Intent(context, CompanyRegisterLicenseActivity::class.java).putExtra("params", params))
        }
    }
    private var licensePath:String? = null
    private var imageSelector: ImageSelector? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_register_license)
        // Storage write permission is requested once, and the rest of setup does not wait for the
        // answer.
        RxPermissions(this).request( Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe()
        // This must be set before the register click can work, since submitRegister turns this map
        // into form parts.
        registerParams = intent.getSerializableExtra("params") as HashMap<String, String>
        setupTitleBar()
        setupImagePicker()
        findViewById<TextView>(R.id.tv_to_register).setOnClickListener {
            submitRegister()
        }
    }


    private var registerParams: HashMap<String, String>? = null

    private fun setupTitleBar() {
        findViewById<TitleBar>(R.id.title_bar).setTitle("公司注册")
        findViewById<TitleBar>(R.id.title_bar).style(TitleBar.STYLE.BLUE)
    }

    private fun setupImagePicker() {
        // Only one photo can be selected, so only paths[0] is used. Each new pick replaces
        // licensePath and the preview.
        imageSelector = ImageSelector.Builder()
            .maxSelectCount(1)
            .setOnSelectPhotosListener { paths ->
                this.licensePath = paths[0];
                ImageLoader.displayImage(this, paths[0], findViewById<ImageView>(R.id.iv_business_license))
            }
            .build()
        findViewById<ImageView>(R.id.iv_business_license).setOnClickListener {
            imageSelector?.show(supportFragmentManager, "BottomAlertDialog")
        }

    }

    @SuppressLint("CheckResult")
    private fun submitRegister() {
        // The licence image is required, so a null or blank path stops here with a prompt.
        if(licensePath == null || licensePath!!.isBlank()) {
            ToastUtils.showShort(this@CompanyRegisterLicenseActivity, "请添加营业执照")
            return
        }
        val paths : MutableList<MultipartBody.Part> = ArrayList()
        // Each stored field becomes a text form part named by its key. When registerParams is
        // null, no text parts are added.
        registerParams?.forEach { (t, u) ->
            val part: MultipartBody.Part = MultipartBody.Part.createFormData(t, u)
            paths.add(part)
        }
        // The image is added last under imageFiles[], and the whole list is spread into register
        // as varargs.
        paths.add(AppClient.prepareFilePart("imageFiles[]", licensePath!!))
        AppClient.apiStore.register(*paths.toTypedArray())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any>(this@CompanyRegisterLicenseActivity){
                    override fun onResult(model: Any?) {
                        ToastUtils.showShort(this@CompanyRegisterLicenseActivity, "注册成功")
                        LoginActivity.start(this@CompanyRegisterLicenseActivity)
                    }

                })

    }

}

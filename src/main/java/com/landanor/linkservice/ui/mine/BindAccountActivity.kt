/*
 * Shows the account this device is bound to and lets the user unbind it. Unbinding, once
 * confirmed, tells the server to release the account from its devices; on success the stored
 * login is cleared and the login screen opens.
 */
package com.landanor.linkservice.ui.mine

import android.os.Bundle

import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.login.LoginActivity
import com.landanor.linkservice.view.SureOrCancelDialog
import com.landanor.linkservice.view.TitleBar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_bind_account.*

class BindAccountActivity : KtBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_account)
        tb_bind_account.style(TitleBar.STYLE.BLUE)
        tb_bind_account.setTitle("绑定账号")
        val user = AuthManager.getUserInfo(this)
        tv_account.text = user.username
        tv_name.text = user.name
        tv_unbind.setOnClickListener {
            SureOrCancelDialog.newInstance("确定解除绑定？")
                    .apply { setOnSureClickListener { unbind() } }
                    .show(supportFragmentManager, "unbind")
        }
    }

    private fun unbind() {
        AppClient.apiStore.unbindAccount()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any>(this) {
                    override fun onResult(model: Any?) {
                        AuthManager.quitLogin(this@BindAccountActivity)
                        LoginActivity.start(this@BindAccountActivity)
                        finish()
                    }
                })
    }
}

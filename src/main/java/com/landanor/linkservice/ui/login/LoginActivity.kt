/*
 * Handles sign-in: onCreate prefills the phone and password saved through AuthManager and wires
 * the controls, and a login tap passes an agreement check before performLogin runs. performLogin
 * sends the credentials off the main thread and, on a result, saves the agreement flag, password
 * and user, then opens MainActivity and closes this screen. Editing the phone number clears both
 * the stored and the typed password.
 */
package com.landanor.linkservice.ui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.app.MyApplication
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.main.MainActivity
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.utils.Utils
import com.landanor.linkservice.utils.glide.ImageLoader
import com.landanor.linkservice.view.SureOrCancelDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : KtBaseActivity() {

    companion object {
        fun start(context: Context) {
            // FLAG_ACTIVITY_CLEAR_TOP means that if a LoginActivity already exists in the task,
            // the activities above it are removed instead of a second login screen being stacked
            // on top.
            context.startActivity(Intent(context, LoginActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        ImageLoader.displayCircleImage(this, R.mipmap.ic_launcher, iv_login_icon)

        // Prefill has to run before the phone TextWatcher is attached; in the other order, setting
        // the saved phone would fire onTextChanged and erase the password just loaded.
        fillSavedCredentials()
        cb_agreement.isChecked = AuthManager.getAgreement(mActivity)
        iv_login_password_cipher.isSelected = false
        iv_login_password_cipher.setOnClickListener { togglePasswordVisibility() }
        tv_login.setOnClickListener { onLoginClicked() }
        et_login_phone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Any edit to the phone, even one character, drops the saved password, so a
                // password stored for one number is not kept once the number changes.
                AuthManager.clearPassword(this@LoginActivity)
                et_login_password.text.clear()
            }
        })
        tv_register.setOnClickListener { CompanyRegisterActivity.start(this) }
        tv_forget_password.setOnClickListener { RecoverPasswordActivity.start(this) }
        tv_user_agreement.setOnClickListener {
            startActivity(Intent(this, UserAgreementActivity::class.java))
        }
    }

    private fun fillSavedCredentials() {
        if (AuthManager.getUserInfo(this).username.isNotEmpty()) {
            et_login_phone.setText(AuthManager.getUserInfo(this).username)
        }
        if (AuthManager.getPassword(this).isNotEmpty()) {
            et_login_password.setText(AuthManager.getPassword(this))
        }
    }

    private fun togglePasswordVisibility() {
        iv_login_password_cipher.isSelected = !iv_login_password_cipher.isSelected
        // 0x91: visible password input, 0x81: hidden password input
        if (iv_login_password_cipher.isSelected) {
            iv_login_password_cipher.setImageResource(R.drawable.displaycipher)
            et_login_password.inputType = 0x91
        } else {
            iv_login_password_cipher.setImageResource(R.drawable.nocipher)
            et_login_password.inputType = 0x81
        }
        // Changing inputType can move the cursor, so it is put back at the end of the text.
        et_login_password.setSelection(et_login_password.text.length)
    }

    private fun onLoginClicked() {
        // With the box unticked, login waits for the dialog; confirming ticks the box and logs in.
        if (!cb_agreement.isChecked) {
            SureOrCancelDialog.newInstance("同意《示例服务协议》，进行登录？")
                .apply { setOnSureClickListener { this@LoginActivity.cb_agreement.isChecked = true; performLogin() } }
                .show(supportFragmentManager, "agreement")
        } else {
            performLogin()
        }
    }

    private fun performLogin() {
        // The request runs on the IO scheduler and the callback on the main thread, because
        // onResult touches views and starts an activity.
        AppClient.apiStore.apiLogin(et_login_phone.text.toString(), et_login_password.text.toString(), Utils.getUniquePsuedoID())
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<User?>(this) {
                override fun onResult(model: User?) {
                    // The agreement and password are saved only after a result arrives, not when
                    // the box is ticked.
                    AuthManager.setAgreement(mActivity, true)
                    AuthManager.savePassword(this@LoginActivity, et_login_password.text.toString())
                    model?.let { AuthManager.setUserInfo(mActivity, it) }
                    MainActivity.start(this@LoginActivity)
                    // finish removes the login screen, so Back from MainActivity does not return
                    // here.
                    finish()
                }
            })
    }

    private var lastBackPressTime: Long = 0
    override fun onBackPressed() {
        val curTime = System.currentTimeMillis()
        // Exiting takes two presses within one second: a press at 5000 ms shows the toast, a press
        // at 5800 ms (800 ms later) exits, and a press at 6200 ms (1200 ms later) only shows the
        // toast again. Because lastBackPressTime starts at 0, the first press always shows the
        // toast.
        if (curTime - lastBackPressTime > 1000) {
            ToastUtils.showShort(this,"再按一次退出程序")
            lastBackPressTime = curTime
        } else {
            (application as MyApplication).exit()
        }
    }
}

/*
 * Shows a message passed in the intent. On either the confirm button or back, it clears the login
 * through AuthManager and opens LoginActivity.
 */
package com.landanor.linkservice.ui.base

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.ui.login.LoginActivity

import kotlinx.android.synthetic.main.activity_login_hint_dialog.*

class LoginHintDialogActivity : KtBaseActivity() {
    private fun logoutAndOpenLogin() {
        AuthManager.quitLogin(this@LoginHintDialogActivity)
        LoginActivity.start(this@LoginHintDialogActivity)
    }

    override fun onBackPressed() {
        // super finishes this activity first; the logout and the login launch still run
        // afterwards.
        super.onBackPressed()
        logoutAndOpenLogin()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_hint_dialog)
        // Reads the "message" extra written by showLoginDialog.
        tv_content_message.text = intent.getStringExtra("message")
        enter_tv.setOnClickListener {
            logoutAndOpenLogin()
            finish()
        }
    }

    companion object {
        /**
         * 未登录提示
         */
        fun showLoginDialog(context: Context, message: String = "账号异地登录") {
            val intent = Intent(context, LoginHintDialogActivity::class.java)
            // FLAG_ACTIVITY_NEW_TASK lets any Context, not only an Activity, start this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("message", message);
            context.startActivity(intent)
        }
    }
}

/*
 * Shows a launch screen for 1.5 seconds, then opens a screen and finishes itself. A first launch
 * goes to the guide whatever the login state. Later launches go to the main screen when logged in
 * and to the login screen otherwise.
 */
package com.landanor.linkservice.ui.guide

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.login.LoginActivity
import com.landanor.linkservice.ui.main.MainActivity
import com.landanor.linkservice.utils.SharedPreferencesUtils

class SplashActivity : KtBaseActivity() {

    private var handler: Handler? = Handler()

    private fun navigateNext(isFirst: Boolean) {
        startActivity(if (isFirst) {
            Intent(this, GuideActivity::class.java)
        } else if (AuthManager.isLogin(this)) {
            Intent(this, MainActivity::class.java)
        } else {
            Intent(this, LoginActivity::class.java)
        })
        finish()
    }

    private fun isAppFirstIn(): Boolean = SharedPreferencesUtils.getIsAppFirstIn(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler?.postDelayed({ navigateNext(isAppFirstIn()) }, 1500)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping every pending callback stops the delayed navigation from opening a screen after
        // the splash has been destroyed, for example when the user leaves within 1500 ms.
        handler?.removeCallbacksAndMessages(null)
        handler = null
    }
}

/*
 * Only shows the sign-in/out layout; any further behaviour comes from KtBaseActivity or the layout
 * itself.
 */
package com.landanor.linkservice.ui.attendance

import android.os.Bundle
import com.landanor.linkservice.R
import com.landanor.linkservice.ui.base.KtBaseActivity

class SignInOutDemoActivity : KtBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in_out)
    }
}

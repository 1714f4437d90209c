/*
 * Shows an animated birthday greeting from a drawable resource, records the entry time and closes
 * on tapping the close icon.
 */
package com.landanor.linkservice.ui.main

import android.os.Bundle
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.ui.base.KtBaseActivity
import kotlinx.android.synthetic.main.activity_birth.*
import pl.droidsonroids.gif.GifDrawable

/**
 * 生日当天进入显示
 */
class BirthActivity : KtBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_birth)
        val gifFromResource = GifDrawable(resources, R.drawable.happy_birthday)
        gif.setImageDrawable(gifFromResource)
        // Stamps the current time through AuthManager as soon as the greeting appears.
        AuthManager.setTodayFirstInAppTime(this, System.currentTimeMillis())
        iv_close.setOnClickListener {
            finish()
        }
    }
}

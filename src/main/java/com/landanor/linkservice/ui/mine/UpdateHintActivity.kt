/*
 * Shows the release notes for a new app version in a scrollable text view and hands that version
 * to the download service when the update button is tapped. The version arrives as a serializable
 * intent extra under "appVersion", which start() sets and startUpdate passes on unchanged.
 */
package com.landanor.linkservice.ui.mine

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.ScrollingMovementMethod

import com.landanor.linkservice.R
import com.landanor.linkservice.appupdate.UpdateAppService
import com.landanor.linkservice.pojo.AppVersion
import com.landanor.linkservice.ui.base.KtBaseActivity

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_update_hint.*

import org.jetbrains.anko.internals.AnkoInternals

class UpdateHintActivity : KtBaseActivity() {
    /**
     * Read on first access and null when the extra is absent. In that case the update button gets
     * no listener and only the close icon works.
     */
    private val appVersion by lazy {
        intent.getSerializableExtra("appVersion") as AppVersion?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_hint)
        tv_content.movementMethod = ScrollingMovementMethod.getInstance()
        appVersion?.let {
            // Empty notes leave the layout's default text in place.
            if (it.updatedContent.isNotEmpty()) {
                tv_content.text = it.updatedContent
            }
            tv_update.setOnClickListener(UpdateClickListener(it, this))
        }
        iv_close.setOnClickListener { finish() }
    }

    fun startUpdate(appVersion: AppVersion) {
        startService(
                Intent(this, UpdateAppService::class.java).putExtra("appVersion", appVersion as Serializable)
        )
    }

    companion object {

        /**
         * Does nothing when the version is null, so no screen opens for a null version.
         */
        fun start(context: Context, appVersion: AppVersion?) {
            appVersion?.let {
                context.startActivity(AnkoInternals.createIntent(context, UpdateHintActivity::class.java, arrayOf("appVersion" to it)))
            }
        }

    }
}

/*
 * Starts the update for the held version through its activity, then closes that activity.
 */
package com.landanor.linkservice.ui.mine

import android.view.View

import com.landanor.linkservice.pojo.AppVersion

internal class UpdateClickListener(private val version: AppVersion, private val activity: UpdateHintActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        activity.startUpdate(version)
        activity.finish()
    }
}

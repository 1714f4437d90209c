/*
 * Click listener that opens the user page for the user id it was built with, whenever the attached
 * view is tapped.
 */
package com.landanor.linkservice.utils

import android.content.Context
import android.view.View
import com.landanor.linkservice.ui.mine.UserActivity

internal class HeadClickListener(private val context: Context, private val userId: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        UserActivity.start(context, userId)
    }
}

/*
 * Adds the fragment to fl_container under a tag that findFragmentByTag can later find. commit runs
 * asynchronously.
 */
@file:JvmName("KpiMainActivityKt")

package com.landanor.linkservice.ui.kpi

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import com.landanor.linkservice.R

internal fun FragmentManager.addFragment(fragment: Fragment, tag: String) {
    beginTransaction()
            .add(R.id.fl_container, fragment, tag)
            .commit()
}

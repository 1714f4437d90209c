/*
 * Keeps a user id that init sets, starting at 0.
 */
package com.landanor.linkservice.ui.kpi.viewmodel

import android.arch.lifecycle.ViewModel

class SummaryViewModel : ViewModel() {

    fun init(userId: Int) {
        this.userId = userId
    }

    private var userId = 0
}

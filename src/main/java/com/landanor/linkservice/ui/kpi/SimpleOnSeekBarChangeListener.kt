/*
 * Implements every SeekBar.OnSeekBarChangeListener callback as a no-op, so subclasses override
 * only the ones they need.
 */
package com.landanor.linkservice.ui.kpi

import android.widget.SeekBar

open class SimpleOnSeekBarChangeListener : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }
}

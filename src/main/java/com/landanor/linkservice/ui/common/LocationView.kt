package com.landanor.linkservice.ui.common

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

/**
 * A place name that opens the map at its coordinates when tapped; with no coordinates (both 0)
 * the tap does nothing.
 */
class LocationView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    fun setLocation(location: String?, latitude: Double, longitude: Double) {
        text = location
        if (latitude == 0.0 && longitude == 0.0) {
            setOnClickListener(null)
            isClickable = false
        } else {
            setOnClickListener { MapViewerActivity.start(context, location ?: "", latitude, longitude) }
        }
    }
}

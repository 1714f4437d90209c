/*
 * Shows a single place on the map. The two start overloads carry the address, latitude and
 * longitude as Intent extras. onCreate reads them back, centres the map on the point at zoom 17
 * and opens the marker's info window at once. The MapView gets each lifecycle call forwarded from
 * the matching activity callback, which it needs to create, resume, pause, save and free its map.
 */
package com.landanor.linkservice.ui.common

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.amap.api.location.AMapLocation
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.MarkerOptions
import com.landanor.linkservice.R
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.view.TitleBar
import kotlinx.android.synthetic.main.activity_map_viewer.*

/**
 * Shows one place on the map with a marker titled with its address.
 */
class MapViewerActivity : KtBaseActivity() {

    companion object {
        /**
         * Before the first location fix there is nothing to show, and a toast says so.
         */
        fun start(context: Context, location: AMapLocation?) {
            if (location == null) {
                ToastUtils.showShort(context, "正在定位，请稍候")
                return
            }
            start(context, location.address, location.latitude, location.longitude)
        }

        /**
         * The address must be non-null here; LocationView passes "" when it has no place name.
         */
        fun start(context: Context, address: String, latitude: Double, longitude: Double) {
            context.startActivity(Intent(context, MapViewerActivity::class.java)
                    .putExtra("address", address)
                    .putExtra("latitude", latitude)
                    .putExtra("longitude", longitude))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_viewer)
        tb_map_viewer.style(TitleBar.STYLE.BLUE)
        tb_map_viewer.setTitle("位置")
        // The MapView must get onCreate with the saved state before its map is used below.
        map_view.onCreate(savedInstanceState)
        val address = intent.getStringExtra("address")
        // A missing extra reads as 0.0, so the point falls at latitude 0, longitude 0.
        val latLng = LatLng(intent.getDoubleExtra("latitude", 0.0), intent.getDoubleExtra("longitude", 0.0))
        map_view.map.run {
            moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f))
            // showInfoWindow opens the marker's title bubble without waiting for a tap.
            addMarker(MarkerOptions().position(latLng).title(address)).showInfoWindow()
        }
    }

    override fun onResume() {
        super.onResume()
        map_view.onResume()
    }

    override fun onPause() {
        super.onPause()
        map_view.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        map_view.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // The map is released before super.onDestroy, the reverse of onCreate, where super runs
        // first.
        map_view.onDestroy()
        super.onDestroy()
    }
}

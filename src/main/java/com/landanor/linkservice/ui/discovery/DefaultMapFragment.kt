/*
 * Shows an AMap map whose markers open a custom info window that can launch route help from the
 * current position to the marker, and tracks the user's location. Configuration setters store
 * flags and callbacks in fields that onViewCreated applies to the map, so most of them must be
 * called before the view is created. Location fixes flow from the map listener into lastLocation
 * and the caller's callback. The first fix is also stored through AuthManager, which
 * restoreSavedLocation reads back once the map loads.
 */
package com.landanor.linkservice.ui.discovery

import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.SupportMapFragment
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.Marker
import com.amap.api.maps2d.model.MarkerOptions
import com.amap.api.maps2d.model.MyLocationStyle
import com.autonavi.amap.mapcore2d.Inner_3dMap_location
import com.google.gson.Gson
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.app.MyApplication
import com.landanor.linkservice.utils.ToastUtils

/*
    地图显示Fragment,支持
    1.点击地图标记，显示InfoWindow
    2.点击InfoWindow的导航按钮，规划路径
    3.显示定位信息
 */
class DefaultMapFragment : SupportMapFragment() {
    //地图标记点击事件回调
    private var markerClickListener: AMap.OnMarkerClickListener = MarkerInfoWindowListener
    //视图创建完成时的回调
    private var viewCreatedListener: (() -> Unit)? = null
    //定位成功回调
    private var myLocationChangeListener: ((Location) -> Unit)? = null
    //是否在地图上显示定位信息（否则是包含蓝点形式）
    private var myLocationMarkerEnabled: Boolean = false
    /**
     * Set only by successful fixes. Until one arrives, moveToMyLocation and moveToLocation do
     * nothing.
     */
    private var lastLocation: Location? = null
    /**
     * Only one location marker is kept: the first fix removes the marker placed from the saved
     * position before adding its own.
     */
    private var locationMarker: Marker? = null
    //是否尚未处理首次定位成功
    private var firstLocationPending: Boolean = true
    /**
     * Zoom used by every camera move made through buildZoomCameraUpdate.
     */
    private var zoomLevel: Float = 12F
    /**
     * Read each time an info window is built, so a change affects only windows shown afterwards.
     */
    private var infoWindowNaviEnabled: Boolean = true
    /**
     * Lazily created once and reused for every navigation click.
     */
    private val naviDialog :NaviHelpFragment by lazy{NaviHelpFragment.newInstance()}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupInfoWindowAdapter()
        setupMyLocation()
        map.uiSettings.isZoomControlsEnabled = false
        map.uiSettings.isMyLocationButtonEnabled = false
        //加载完对组件添加视图的时候处理
        map.setOnMarkerClickListener(markerClickListener)
        // Runs last, so the listener sees a map that is already styled and has its click handler.
        viewCreatedListener?.invoke()
    }

    private fun setupInfoWindowAdapter() {
        map.setInfoWindowAdapter(object : AMap.InfoWindowAdapter {
            // Returning null here while getInfoWindow supplies a view makes the custom view
            // replace the whole window frame.
            override fun getInfoContents(marker: Marker?): View? {
                return null
            }

            override fun getInfoWindow(marker: Marker): View {
                return createInfoWindowView(marker)
            }
        })
    }

    //绑定数据和点击事件
    private fun createInfoWindowView(marker: Marker): View {
        // Inflated again for every info window the map requests. Nothing is cached between
        // markers.
        val infoWindowView = layoutInflater.inflate(R.layout.discovery_infowindow, null)
        val content = infoWindowView.findViewById<TextView>(R.id.tv_infowindow_content)
        // A marker whose object field does not hold a String shows empty content.
        content.text = marker.`object` as? String ?: ""
        val navi = infoWindowView.findViewById<ImageView>(R.id.iv_infowindow_navi).apply {
            if (infoWindowNaviEnabled) {
                visibility = View.VISIBLE
                setOnClickListener {
                    // Does nothing if the map has no location fix yet, because there is no start
                    // point for the route.
                    map?.apply {
                        myLocation?.apply {
                            //查看路线
                            naviDialog.show(childFragmentManager,
                                LatLng(myLocation.latitude,myLocation.longitude),
                                marker.position)
                        }
                    }
                }
            } else {
                visibility = View.GONE
            }
        }

        return infoWindowView
    }
    //默认单击后展示InfoWindow
    private object MarkerInfoWindowListener : AMap.OnMarkerClickListener {
        override fun onMarkerClick(marker: Marker): Boolean {
            marker.showInfoWindow()
            // Returning true marks the click as handled after the window is shown.
            return true
        }
    }

    private fun setupMyLocation() {
        val myLocationStyle = MyLocationStyle()
        myLocationStyle.interval(2000)
        myLocationStyle.myLocationIcon(
            BitmapDescriptorFactory
                .fromResource(R.drawable.currentposition)
        )
        myLocationStyle.myLocationType(6)
        myLocationStyle.radiusFillColor(0x173783F3)
        myLocationStyle.strokeColor(0x303783F3)
        // Hides the built-in location icon when the fragment draws its own marker instead. The
        // flag is read only here, at view creation.
        myLocationStyle.showMyLocation(!myLocationMarkerEnabled)
        map.setMyLocationStyle(myLocationStyle)
        //开启定位图层
        map.isMyLocationEnabled = true
        //设置定位监听
        map.setOnMyLocationChangeListener { location ->
            if (location is Inner_3dMap_location) {
                (location as Inner_3dMap_location?)?.apply {
                    // A non-zero code shows a toast and leaves firstLocationPending true, so the
                    // next successful fix is still handled as the first.
                    if (errorCode == 0) {
                        // The callback runs before lastLocation is updated. Calling
                        // moveToMyLocation inside it uses the previous fix, or does nothing on the
                        // very first one.
                        myLocationChangeListener?.invoke(location)
                        lastLocation = location
                        // Cleared before the work below, so later fixes only update lastLocation
                        // and the callback and never save or re-mark.
                        if (firstLocationPending) {
                            firstLocationPending = false
                            val latLng = LatLng(location.latitude, location.longitude)
                            //在自定义的定位图标添加标记
                            if (myLocationMarkerEnabled) {
                                locationMarker?.remove()
                                locationMarker = addLocationMarker(latLng)
                                // The address becomes the marker's object, which
                                // createInfoWindowView shows as the window text.
                                locationMarker?.`object` = location.address
                                locationMarker?.showInfoWindow()
                            }
                            //保存位置信息
                            AuthManager.saveMyLocation(context!!, Gson().toJson(latLng))
                        }
                    } else {
                        ToastUtils.showShort(
                            MyApplication.context,
                            "定位失败，请检查定位权限或网络状况"
                        )
                    }
                }
            }
        }

        //地图加载完成时恢复数据
        map.setOnMapLoadedListener {
            restoreSavedLocation()
        }
    }

    //恢复已保存的位置信息
    private fun restoreSavedLocation(){
        val myLocationJson = AuthManager.getMyLocation(context!!)
        // Restores only when marker mode is on and something was saved, for example the JSON of a
        // LatLng written by an earlier first fix.
        if (myLocationJson.isNotEmpty()&&myLocationMarkerEnabled ) {
            val latlng: LatLng = Gson().fromJson(myLocationJson, LatLng::class.java)
            map.animateCamera(buildZoomCameraUpdate(latlng))
            // This marker is replaced once the first fix of this session arrives.
            locationMarker = addLocationMarker(latlng)
        }
    }

    /**
     * The title is an empty string, and the icon matches the one used for the built-in location
     * style.
     */
    private fun addLocationMarker(lng: LatLng):Marker {
        val option = MarkerOptions().title("")
            .position(lng)
            .icon(
                BitmapDescriptorFactory.fromResource(R.drawable.currentposition)
            )
        return map.addMarker(option)
    }

    private fun buildZoomCameraUpdate(latlng: LatLng) =
        CameraUpdateFactory.newLatLngZoom(latlng, zoomLevel)


    fun setOnViewCreatedListener(listener: () -> Unit) {
        viewCreatedListener = listener
    }

    fun setOnMyLocationChangeListener(listener: (Location) -> Unit) {
        myLocationChangeListener = listener
    }

    //移动到定位点
    fun moveToMyLocation() {
        if (lastLocation != null) {
            map.animateCamera(
                buildZoomCameraUpdate(
                    LatLng(
                        lastLocation!!.latitude,
                        lastLocation!!.longitude
                    )
                )
            )
        }
    }

    /**
     * Must be called before the view is created to affect the location style. The fix listener and
     * restore read the current value when they run.
     */
    fun enableMyLocationMarker(enable: Boolean){
        myLocationMarkerEnabled = enable
    }

    fun addMarker(options: MarkerOptions): Marker? {
        return map.addMarker(options)
    }

    fun setOnMarkerClickListener(listener: AMap.OnMarkerClickListener) {
        markerClickListener = listener
        // Before the view exists, the listener is only stored, and onViewCreated installs it.
        if (view != null) {
            map?.setOnMarkerClickListener(listener)
        }
    }

    fun enableInfoWindowNavi(enable:Boolean){
        infoWindowNaviEnabled = enable
    }

    fun moveToLocation(latLng:LatLng){
        // The target is the argument, but the move is skipped until at least one fix has arrived.
        if(lastLocation!=null){
            map.animateCamera(buildZoomCameraUpdate(latLng))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

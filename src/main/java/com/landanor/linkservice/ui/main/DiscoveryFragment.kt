/*
 * Shows field-work records near a map point, both as markers on an AMap map and as a paged list in
 * a child SmartListFragment. A location fix sets currentLatLng and moves the location marker, and
 * the first fix also moves the camera. Each finished camera move stores the map point above the
 * list in requestParams and reloads page 1. loadData fills the list, adds one marker per record
 * tagged with Pair(list index, Fieldwork), then swaps each marker's icon for the user's avatar
 * drawn inside the marker background. Marker clicks scroll to and highlight the list row, and row
 * clicks open the marker's info window. requestParams holds the location, paging and filter-screen
 * values sent with every request.
 */
package com.landanor.linkservice.ui.main

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.RectF
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.CameraPosition
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.Marker
import com.amap.api.maps2d.model.MarkerOptions
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.landanor.linkservice.R
import com.landanor.linkservice.app.GlideApp
import com.landanor.linkservice.app.MyApplication
import com.landanor.linkservice.pojo.Fieldwork
import com.landanor.linkservice.pojo.http.ResponseListData
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.ui.base.AbstractRecyclerViewAdapter
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder
import com.landanor.linkservice.ui.base.KtBaseFragment
import com.landanor.linkservice.ui.base.SmartListFragment
import com.landanor.linkservice.ui.discovery.DiscoveryFilterActivity
import com.landanor.linkservice.ui.discovery.FilterParamData
import com.landanor.linkservice.ui.discovery.NaviHelpFragment
import com.landanor.linkservice.ui.work.detail.FieldworkDetailActivity
import com.landanor.linkservice.utils.addDefaultDecoration
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.utils.ViewUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.security.MessageDigest

import kotlinx.android.synthetic.main.fragment_discovery.*

class DiscoveryFragment : KtBaseFragment() {

    // Created on first use and reused for every navigation click in an info window.
    private val naviDialog by lazy { NaviHelpFragment.newInstance() }

    // Reuses a child fragment already registered under the tag "content" if there is one,
    // otherwise creates one. On first access it commits a replace that puts that fragment into
    // fl_list_container.
    private val mContentFragment by lazy {
        var fragment = childFragmentManager.findFragmentByTag("content") as SmartListFragment<Fieldwork>?
        if (fragment == null) {
            fragment = SmartListFragment()
        }
        childFragmentManager.beginTransaction().replace(R.id.fl_list_container, fragment!!, "content").commit()
        fragment!!
    }

    private val adapter by lazy { DiscoveryAdapter() }

    // Stays true until the first successful fix. While true, a fix moves the camera and loadData
    // shows the progress view.
    private var firstLocate = true
    // Last successful fix, or null before any. loadData sends no request while it is null.
    private var currentLatLng: LatLng? = null
    // Record markers in list order. They are appended page by page and cleared on refresh, so
    // markers[i] belongs to adapter position i, which the row click handler relies on.
    private val markers = mutableListOf<Marker>()
    // While this marker's info window is showing, finished camera moves do not reload data.
    private var selectedMarker: Marker? = null
    // Assigned in initLocation, called from onViewCreated, before onResume or onHiddenChanged can
    // use it.
    private lateinit var locationClient: AMapLocationClient
    private var locationMarker: Marker? = null

    // Sent unchanged to findFieldworkDiscorey. Holds latitude, longitude, pageId and pageSize,
    // plus the optional filter keys set in applyFilterIntent.
    private var requestParams = mutableMapOf<String, Any>()
    // Last result from the filter screen. It is passed back to that screen so it opens with the
    // previous choices.
    private var filterParam: FilterParamData? = null


    // Pauses the map and location updates while the fragment is hidden, and restarts both when it
    // is shown again.
    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) {
            amap_view.onPause()
            locationClient.stopLocation()
        } else {
            amap_view.onResume()
            locationClient.startLocation()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The MapView must get onCreate with the saved state before any of the setup calls below
        // use amap_view.map.
        amap_view.onCreate(savedInstanceState)
        setupFilterButton()
        setupMapListeners()
        initLocation()
        setupListeners()
    }


    private fun setupFilterButton() {
        iv_filter.setOnClickListener {
            DiscoveryFilterActivity.startForResult(this, REQUEST_CODE_FILTER, filterParam)
        }
    }

    private fun setupMapListeners() {
        amap_view.map.run {
            // If a fix arrived before the map finished loading, the view is centred on it now.
            setOnMapLoadedListener {
                if (currentLatLng != null) {
                    centerOnCurrent()
                }
            }
            // Each info window is built by createInfoWindow from the marker's Pair object.
            setInfoWindowAdapter(object : AMap.InfoWindowAdapter {
                override fun getInfoContents(p0: Marker?): View? {
                    return null
                }

                override fun getInfoWindow(p0: Marker?): View {
                    return createInfoWindow(p0!!)
                }

            })
            setOnMarkerClickListener {
                // Every marker added through addMarkers carries a Pair of (list position, Fieldwork).
                // The location marker has no such object, so its clicks are consumed here.
                val index = it.`object` as? Pair<Int, Fieldwork> ?: return@setOnMarkerClickListener true
                selectedMarker = it
                selectedMarker?.showInfoWindow()
                val position = index.first
                // The marker's Pair index is used as the list position for scrolling and for the
                // row highlight.
                mContentFragment.smoothScrollToPosition(position)
                adapter.setSelectedPosition(position)
                // Returning true marks the click as handled.
                true
            }
            setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
                override fun onCameraChangeFinish(position: CameraPosition?) {
                    // Selecting a record pans the camera. Skipping the reload here keeps that pan
                    // from replacing the list and markers the user is browsing.
                    if (selectedMarker != null && selectedMarker!!.isInfoWindowShown) {
                        return
                    }
                    if (position?.target != null) {
                        // map point shown in the middle of the area above the list
                        val x = amap_view.width / 2
                        // Example: map 1600 px tall and list 600 px tall gives y = 500, the middle
                        // of the top 1000 px.
                        val y = (amap_view.height - fl_list_container.height) / 2
                        val latLng = amap_view.map.projection.fromScreenLocation(Point(x, y))
                        requestParams["latitude"] = latLng.latitude
                        requestParams["longitude"] = latLng.longitude
                        // Reloads page 1 around the new point, which replaces all record markers.
                        loadData(true)

                    }
                }

                override fun onCameraChange(p0: CameraPosition?) {

                }

            })
        }
    }


    private fun initLocation() {
        locationClient = AMapLocationClient(context)
        val locationOption = AMapLocationClientOption()
        // Location purpose Sport and Battery_Saving mode are applied before the listener is
        // attached.
        locationOption.locationPurpose = AMapLocationClientOption.AMapLocationPurpose.Sport
        locationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Battery_Saving
        locationClient.setLocationOption(locationOption)
        // Updates are started only in onResume or onHiddenChanged, not during setup.
        locationClient.stopLocation()
        locationClient.setLocationListener {
            // An errorCode of 0 is the success case. Any other code leaves currentLatLng unchanged
            // and shows a toast.
            if (it.errorCode == 0) {
                currentLatLng = LatLng(it.latitude, it.longitude)
                // A fix replaces the previous location marker instead of adding another one.
                locationMarker?.remove()
                locationMarker = addLocationMarker(currentLatLng!!)
                // Only the first fix moves the camera, so later fixes do not override the user's
                // panning. The resulting camera change is what triggers the first data load.
                if (firstLocate) {
                    amap_view.map.animateCamera(newCameraUpdate(currentLatLng!!))
                    firstLocate = false
                }
            } else {
                ToastUtils.showShort(MyApplication.context, "定位失败，请检查定位权限或网络状况")
            }
        }
    }

    // Moves the camera target half the list height below the current point on screen, so the
    // current point ends up centred in the area above the list. Example: a 600 px list puts the
    // target 300 px below it. The caller must check that currentLatLng is not null.
    private fun centerOnCurrent() {
        val point = amap_view.map.projection.toScreenLocation(currentLatLng!!)
        val offset = fl_list_container.height / 2
        point.offset(0, offset)
        val center = amap_view.map.projection.fromScreenLocation(point)
        amap_view.map.animateCamera(newCameraUpdate(center))
    }

    private fun setupListeners() {
        // Re-centres on the last fix at zoom 12. Does nothing before the first fix.
        iv_location.setOnClickListener {
            if (currentLatLng != null) {
                amap_view.map.animateCamera(newCameraUpdate(currentLatLng!!))
            }
        }
        iv_list_header.setOnClickListener {

            // Collapses or expands the list. The icon shows open while the list is visible and
            // shrink while it is hidden.
            fl_list_container.visibility = if (fl_list_container.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            iv_list_header.setImageResource(if (fl_list_container.visibility == View.VISIBLE) R.drawable.open else R.drawable.shrink)
        }
        mContentFragment.setListAdapter(adapter)
        mContentFragment.addDefaultDecoration(context)
        // Pull to refresh reloads page 1. Loading more asks for the next page.
        mContentFragment.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                loadData(false)
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                loadData(true)

            }
        })
    }

    // Pages through records around requestParams' latitude and longitude. A refresh replaces the
    // list and markers, and load-more appends to them.
    private fun loadData(refresh: Boolean) {
        if (this.currentLatLng == null) {
            return
        }
        if (this.firstLocate) {
            iv_progress.visibility = View.VISIBLE
        }
        // pageId must be updated before the request is built.
        setPageParams(refresh)


        // The request runs on the IO scheduler and its callbacks run on the main thread, where
        // views and markers are touched.
        AppClient.apiStore.findFieldworkDiscorey(requestParams)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<ResponseListData<Fieldwork>?>(this) {
                    public override fun onResult(model: ResponseListData<Fieldwork>?) {
                        // An empty load-more page only shows a toast, so the list and markers are
                        // left as they are. An empty or null refresh result still goes on, and
                        // addMarkers then clears every record marker.
                        if (model?.list != null && model.list?.isEmpty()!! && !refresh) {
                            Toast.makeText(activity, "没有更多数据了", Toast.LENGTH_SHORT).show()
                            return
                        }
                        mContentFragment.loadSuccess(model?.list, refresh)
                        // addMarkers must run before addMarkerHeaders, which finds this page's
                        // markers counting back from the end of markers.
                        addMarkers(model?.list, refresh)
                        addMarkerHeaders(model?.list, refresh)
                    }

                    public override fun onError(e: Throwable) {
                        super.onError(e)
                        if (!refresh) {
                            // A failed load-more rolls pageId back so the next attempt asks for
                            // the same page. A failed refresh leaves pageId at 1.
                            requestParams["pageId"] = requestParams["pageId"] as Int - 1
                        }
                    }

                    public override fun onFinish() {
                        super.onFinish()
                        if (iv_progress.visibility == View.VISIBLE) {
                            iv_progress.visibility = View.GONE
                        }
                        // Runs after both success and error and ends the list's refresh or
                        // load-more state.
                        mContentFragment.loadFinish()
                    }
                })
    }


    // One MarkerOptions object is reused and only its position changes for each record. Every
    // marker starts with the plain discovery_head icon.
    private fun addMarkers(list: List<Fieldwork>?, refresh: Boolean) {
        if (refresh) {
            markers.forEach { it.remove() }
            markers.clear()
        }
        val map = amap_view.map
        val options = MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.discovery_head))
                .anchor(0.5f, 1f)
        options.title("")
        list?.forEachIndexed { index, fieldwork ->
            val position = LatLng(fieldwork.latitude, fieldwork.longitude)
            options.position(position)
            val marker = map.addMarker(options)
            // The index stored with the marker is its position in the whole list, which the click
            // listener uses as the list position.
            marker.`object` = Pair(markers.size, fieldwork)
            markers.add(marker)
        }
    }

    private fun addMarkerHeaders(list: List<Fieldwork>?, refresh: Boolean) {
        // index of the first marker belonging to this page
        val baseIndex = if (!refresh) {
            // Example: after page 2 there are 20 markers and 10 new items, so baseIndex is 10. A
            // refresh starts at 0 because addMarkers has just cleared the list.
            markers.size - (list?.size ?: 0)
        } else {
            0
        }
        list?.apply {
            this.forEachIndexed { index, fieldwork ->
                val marker = markers[index + baseIndex]
                // Loads each avatar as a bitmap, circle-crops it and draws it into the marker
                // background. The result becomes that marker's icon.
                GlideApp.with(MyApplication.context!!).asBitmap()
                        .load(fieldwork.user?.fullAvatar)
                        .transform(object : BitmapTransformation() {
                            override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap? {
                                // The background is decoded on every transform call so each avatar
                                // gets its own copy to draw onto.
                                val bitmap = BitmapFactory.decodeResource(resources, R.drawable.discovery_head)
                                val fitImageBitmap = TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight)
                                return overlayIcon(bitmap, fitImageBitmap)
                            }

                            override fun updateDiskCacheKey(messageDigest: MessageDigest) {

                            }

                        })
                        .into(object : SimpleTarget<Bitmap>() {
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                try {
                                    // The callback may arrive after a refresh has removed this
                                    // marker; any failure here leaves the default icon in place.
                                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(resource))
                                } catch (e: Exception) {
                                }
                            }
                        })
            }
        }
    }


    // A refresh sets pageId to 1. Load-more adds 1 to the stored pageId. Every request uses
    // pageSize 10.
    private fun setPageParams(refresh: Boolean) {
        val pageId = if (refresh) {
            1
        } else {
            (requestParams["pageId"] as Int) + 1
        }
        requestParams["pageId"] = pageId
        requestParams["pageSize"] = 10
    }

    // draws the round avatar into the inner area of the marker background
    private fun overlayIcon(bitmap: Bitmap, fitImageBitmap: Bitmap): Bitmap {
        // The output has the same size and config as the background, so the marker's anchor and
        // size are the same with or without an avatar.
        val target: Bitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
        val canvas = Canvas(target)
        canvas.drawBitmap(bitmap, Matrix(), null)
        val matrix = Matrix()
        // Example: a 100×120 background gives the rectangle (20, 26.4)–(80, 96), 60 × 69.6 px,
        // where the avatar is drawn.
        val rectF1 = RectF(
                (bitmap.width.toFloat()) * 0.2f, (bitmap.height.toFloat()) * 0.22f,
                (bitmap.width.toFloat()) * 0.8f, bitmap.height * 0.8f)

        val scaleX = rectF1.width() / fitImageBitmap.width
        val scaleY = rectF1.height() / fitImageBitmap.height
        // Scaling first and then translating puts the avatar's top-left corner at the rectangle's
        // top-left. The X and Y scales are separate, so the avatar stretches to fill the
        // rectangle.
        matrix.postScale(scaleX, scaleY)
        matrix.postTranslate(rectF1.left, rectF1.top)
        canvas.drawBitmap(fitImageBitmap, matrix, null)
        // Detaches the canvas from the bitmap before it is returned.
        canvas.setBitmap(null)
        return target
    }

    // Uses a fixed zoom of 12. Row clicks keep the current zoom instead.
    private fun newCameraUpdate(latLng: LatLng) = CameraUpdateFactory.newLatLngZoom(latLng, 12f)

    // The window text lists each label with discoveryVisible set as a "name：content" line. With no
    // such labels it shows the record's location.
    private fun createInfoWindow(marker: Marker): View {
        val view = layoutInflater.inflate(R.layout.discovery_infowindow, null)
        val textView = view.findViewById<TextView>(R.id.tv_infowindow_content)
        val ivNavi = view.findViewById<ImageView>(R.id.iv_infowindow_navi)
        val pair = marker.`object` as Pair<Int, Fieldwork>
        val fieldwork = pair.second
        textView.text = if (fieldwork.getLabelList().isEmpty()) {
            fieldwork.location
        } else {
            val sb = StringBuilder()
            fieldwork.getLabelList().forEach {
                if (it.discoveryVisible) {
                    sb.append(it.labelDetailName).append("：").append(it.labelDetailContent).append("\n")
                }
            }
            if (sb.isBlank()) {
                sb.append(fieldwork.location)
            }
            sb.toString()
        }
        // Opens navigation from the last fix to this marker. Does nothing before the first fix.
        ivNavi.setOnClickListener {
            if (currentLatLng != null) {
                naviDialog.show(childFragmentManager, currentLatLng!!, marker.position)
            }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        amap_view.onResume()
        // While hidden, location updates stay off. onHiddenChanged starts them when the fragment
        // is shown.
        if (!isHidden) {
            locationClient.startLocation()
        }
    }

    override fun onPause() {
        super.onPause()
        amap_view.onPause()
        locationClient.stopLocation()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets the MapView store its own state with the fragment's saved state.
        amap_view.onSaveInstanceState(outState)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // The map and the location client are released together with the view that owns them.
        amap_view.onDestroy()
        locationClient.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_discovery, container, false)
    }

    // Its marker has no object set, so the marker click listener ignores it.
    private fun addLocationMarker(latLng: LatLng): Marker {
        val options = MarkerOptions()
                .title("")
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.currentposition))
        return amap_view.map.addMarker(options)
    }

    private inner class DiscoveryAdapter : AbstractRecyclerViewAdapter<Fieldwork, AbstractRecyclerViewHolder<Fieldwork>>() {

        /**
         * -1 means no row is highlighted.
         */
        private var selectedPosition: Int = -1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractRecyclerViewHolder<Fieldwork> {
            return createItemHolder(parent, viewType)
        }

        fun createItemHolder(parent: ViewGroup, viewType: Int): DiscoveryViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_discovery, parent, false)
            return DiscoveryViewHolder(view)
        }

        fun setSelectedPosition(position: Int) {
            selectedPosition = position
            // Rebinds every row so the old highlight clears and the new one is drawn.
            notifyDataSetChanged()
        }

        inner class DiscoveryViewHolder(itemView: View) : AbstractRecyclerViewHolder<Fieldwork>(itemView) {
            private val tvName by lazy { itemView.findViewById<TextView>(R.id.tv_username) }
            private val tvDate by lazy { itemView.findViewById<TextView>(R.id.tv_date) }
            private val tvTag by lazy { itemView.findViewById<TextView>(R.id.tv_tag) }
            private val tvContent by lazy { itemView.findViewById<TextView>(R.id.tv_content) }
            private val tvLocation by lazy { itemView.findViewById<TextView>(R.id.tv_location) }

            private val clickableLayout by lazy { itemView.findViewById<FrameLayout>(R.id.fl_fake_clickable_view) }

            init {
                itemView.setOnClickListener {
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    // Relies on markers being in the same order as the adapter's items.
                    selectedMarker = markers[adapterPosition]
                    if (selectedMarker != null) {
                        selectedMarker?.showInfoWindow()
                        val marker = selectedMarker!!
                        // Pans to the marker at the current zoom. The open info window stops this
                        // camera move from reloading data.
                        amap_view.map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.position, amap_view.map.cameraPosition.zoom))
                        setSelectedPosition(adapterPosition)
                    }
                }
                clickableLayout.setOnClickListener {
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    // The inner clickable area opens the record's detail screen instead of
                    // selecting the row's marker.
                    FieldworkDetailActivity.start(it.context, (getItem(adapterPosition) as Fieldwork).fieldworkId)
                }
            }

            /**
             * Lists labels with operateVisible set, a different flag from the info window, each as
             * a "name：content" line, then adds the record's note.
             */
            private fun buildNoteText(fieldwork: Fieldwork): CharSequence {
                val sb = StringBuilder()
                fieldwork.getLabelList().forEach { labelData ->
                    if (labelData.operateVisible) {
                        sb.append(labelData.labelDetailName).append("：").append(labelData.labelDetailContent).append("\n")
                    }
                }
                sb.append(fieldwork.note)
                return sb.toString()
            }

            fun bindItem(item: Fieldwork) {
                // The selected row gets a light grey background and every other row is white.
                itemView.setBackgroundColor(if (adapterPosition == selectedPosition) 0xFFF5F6F7.toInt() else Color.WHITE)
                tvName.text = item.user?.name
                tvDate.text = TimeUtils.getFormattedTime(item.fieldworkTime)
                tvTag.text = item.labelName

                ViewUtils.textView(tvContent, buildNoteText(item).toString())
                ViewUtils.textView(tvLocation, item.location)
            }

            override fun bindData(data: Fieldwork) {
                bindItem(data as Fieldwork)
            }
        }
    }

    // Copies the filter-screen result into requestParams. The user filter changes only when a
    // result is present. A missing label removes labelId.
    private fun applyFilterIntent(data: Intent?) {
        filterParam = data?.getParcelableExtra<FilterParamData?>("EXTRA_FILTER_PARAMS")
        if (filterParam != null) {
            if (filterParam!!.selectUsers.isEmpty()) {
                requestParams.remove("keywordsLikeUserIds")
            } else {
                requestParams["keywordsLikeUserIds"] = filterParam!!.selectUsersIds()
            }
        }
        if (filterParam?.selectLabel == null) {
            requestParams.remove("labelId")
        } else {
            requestParams["labelId"] = filterParam!!.selectLabel!!.labelId
        }
        // If the start or end time is 0, both time keys are removed.
        if (filterParam?.selectStartTime != 0L && filterParam?.selectEndTime != 0L) {
            requestParams["startTime"] = filterParam!!.startTimeForParams()
            requestParams["endTime"] = filterParam!!.endTimeForParams()
        } else {
            requestParams.remove("startTime")
            requestParams.remove("endTime")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the filter screen applies the filter, and it then reloads page 1.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_FILTER -> {
                    applyFilterIntent(data)
                    loadData(true)
                }
            }
        }
    }

    companion object {

        private const val CLASS_NAME = "com.landanor.linkservice.ui.main.DiscoveryFragment"
        fun getTAG(): String {
            return CLASS_NAME
        }

        /**
         * Passed to the filter screen and matched again in onActivityResult.
         */
        const val REQUEST_CODE_FILTER = 1001
        fun newInstance(): DiscoveryFragment {
            return DiscoveryFragment()
        }
    }


}

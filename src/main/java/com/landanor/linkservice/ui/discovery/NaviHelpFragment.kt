/*
 * Bottom sheet that hands a destination to an external map app for navigation. The caller sets
 * both positions through show(manager, myLocation, destPosition), which stores them in fields
 * before showing. onSaveInstanceState writes them to the bundle, and onCreate reads them back when
 * the fragment is recreated. Each app button navigates only if destPosition is set, then
 * dismisses.
 */
package com.landanor.linkservice.ui.discovery

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.amap.api.maps2d.model.LatLng
import com.landanor.linkservice.R
import com.landanor.linkservice.utils.AMapUtil

/**
 * 打开地图APP仅做导航功能
 * 仅支持百度和高德
 */
class NaviHelpFragment : BottomSheetDialogFragment() {
    /**
     * Only the Baidu route uses this as its start; the Gaode call does not receive it.
     */
    private var myLocation: LatLng? = null
    private var destPosition: LatLng? = null

    private fun navigate(title: String, destPosition: LatLng, isBaiDuMap: Boolean) {
        if (isBaiDuMap) {
            AMapUtil.naviByBaidu(
                context, "我的位置", title, myLocation, destPosition
            )
        } else {
            // Passes the app name, empty strings and the destination coordinates as text.
            AMapUtil.naviByGaode(
                context, getString(R.string.app_name), "", "" + destPosition.latitude.toString(),
                "" + destPosition.longitude.toString(), "2"
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.navigation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
        view.findViewById<TextView>(R.id.baidu).setOnClickListener {
            // With no destination the tap does nothing and the sheet stays open.
            destPosition?.apply {
                navigate("目标位置", this, true)
                dismiss()
            }
        }
        view.findViewById<TextView>(R.id.gaode).setOnClickListener {
            destPosition?.apply {
                navigate("目标位置", this, false)
                dismiss()
            }
        }
    }

    /**
     * Must be used instead of the inherited show(manager, tag), which would leave both positions
     * null; the class name serves as the fragment tag.
     */
    fun show(manager: FragmentManager, myLocation: LatLng, destPosition: LatLng) {
        this.myLocation = myLocation
        this.destPosition = destPosition
        show(manager, NaviHelpFragment::class.java.name)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            // Keeps values already set by show and falls back to the saved bundle only for null
            // ones, as after recreation by the framework.
            myLocation = myLocation ?: it.getParcelable(KEY_MY_LOCATION)
            destPosition = destPosition ?: it.getParcelable(KEY_DEST_POSITION)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(KEY_MY_LOCATION, myLocation)
        outState.putParcelable(KEY_DEST_POSITION, destPosition)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val KEY_MY_LOCATION = "myLocation"
        private const val KEY_DEST_POSITION = "destPosition"

        @JvmStatic
        fun newInstance() = NaviHelpFragment()
    }


}

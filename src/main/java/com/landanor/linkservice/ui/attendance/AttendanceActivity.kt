/*
 * Runs the attendance screen: a map, a list of configured sign-in points, a live clock, today's
 * sign-in and sign-out times, and a fingerprint button that opens the sign-in page when the user
 * is close enough to a point. Settings come from getAttendanceSetting and each location update
 * from the map fragment passes through refreshSignPointState, which sorts points by distance,
 * picks the point at selectSignPointIndex and recomputes signPointRangeOffset. The fingerprint
 * click reads that offset and the selected point to decide between a warning toast and starting
 * AttendanceSignActivity. Sign records are fetched again on every resume.
 */
package com.landanor.linkservice.ui.attendance

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.amap.api.maps2d.AMapUtils
import com.amap.api.maps2d.model.LatLng
import com.autonavi.amap.mapcore2d.Inner_3dMap_location
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.AttendanceSetting
import com.landanor.linkservice.pojo.SignInfo
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.ui.base.AbstractRecyclerViewAdapter
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.discovery.DefaultMapFragment
import com.landanor.linkservice.utils.DigitUtil
import com.landanor.linkservice.utils.addDefaultDecoration
import com.landanor.linkservice.view.TitleBar

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.jetbrains.anko.internals.AnkoInternals

class AttendanceActivity : KtBaseActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(AnkoInternals.createIntent(context, AttendanceActivity::class.java, arrayOf()))
        }
    }

    /**
     * Lazily built: the first access commits a transaction that puts the fragment into
     * fl_map_container, so that container must already be in the layout; in this class the first
     * access is enableInfoWindowNavi in setupMapListeners, after setContentView.
     */
    private val mapFragment: DefaultMapFragment by lazy {
        val mapFragment = DefaultMapFragment()
        supportFragmentManager.beginTransaction().replace(R.id.fl_map_container, mapFragment, "map").commit()
        mapFragment
    }

    /**
     * Holds the server's points in display order; sortSignPoints reorders it in place, so an index
     * is only meaningful against the current order.
     */
    private val settings = mutableListOf<AttendanceSetting>()
    private var selectSignPoint: AttendanceSetting? = null
    /**
     * Stays 0 while sorting is on, which makes the nearest point the selected one; a list tap
     * replaces it with the tapped row.
     */
    private var selectSignPointIndex = 0
    /**
     * Null until the map reports a location, so sorting and the distance check do nothing before
     * the first fix.
     */
    private var currentLocation: Inner_3dMap_location? = null

    private var settingAdapter = SettingAdapter()

    //本次定位到的签到离考勤范围的距离
    private var signPointRangeOffset: Float = 1.0f

    //是否需要更新/对签到点进行重新排序
    private var shouldSortSignPoints = true

    /**
     * 时间格式化
     */
    private val dateFormat = SimpleDateFormat("yyyy年M月d日", Locale.getDefault())

    /**
     * Order matters: the map fragment is created and its listeners attached before the settings
     * load, and both paths end in refreshSignPointState, so whichever finishes last gives the
     * final selection.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attendance)

        setupTitleBar()
        setupMapListeners()
        setupFingerprintAndDate()
        setupSettingsList()


        loadAttendanceSettings()

        // Ticks every second on the main thread; it switches the shared dateFormat to HH:mm:ss, so
        // any later date-style formatting with that object must reset the pattern first. The
        // subscription goes to addDisposable.
        val disposable =
            Flowable.interval(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    //不断更新时间
                    dateFormat.applyPattern("HH:mm:ss")
                    findViewById<TextView>(R.id.tv_attendance_time).text =
                        dateFormat.format(System.currentTimeMillis())
                }
        addDisposable(disposable)

    }

    /**
     * Runs on every resume, so sign times changed while another screen was in front are fetched
     * again.
     */
    override fun onResume() {
        super.onResume()
        loadSignInfo()
    }

    private fun setupTitleBar() {
        val titleBar = findViewById<TitleBar>(R.id.title_bar)
        titleBar.setTitle(R.string.attendance_title)
    }

    private fun setupMapListeners() {
        findViewById<ImageView>(R.id.iv_location).setOnClickListener {
            mapFragment.moveToMyLocation()
        }

        mapFragment.enableInfoWindowNavi(false)
        mapFragment.enableMyLocationMarker(true)

        // Each fix re-sorts and re-selects, then refreshes the adapter because the sort may have
        // reordered settings.
        mapFragment.setOnMyLocationChangeListener {
            currentLocation = it as Inner_3dMap_location?
            refreshSignPointState()
            settingAdapter.refresh(settings)

        }
    }

    @SuppressLint("SetTextI18n")
    private fun setupFingerprintAndDate() {

        // Toggles the point list; it does nothing when no settings have loaded.
        findViewById<ImageView>(R.id.iv_reset_attendance_point).setOnClickListener {
            if (settings.isEmpty()) {
                return@setOnClickListener
            }

            findViewById<RecyclerView>(R.id.rv_attendance_settings).visibility =
                    if (findViewById<RecyclerView>(R.id.rv_attendance_settings).visibility == View.VISIBLE) View.GONE
                    else View.VISIBLE
        }


        //打卡按钮的监听
        findViewById<AppCompatImageView>(R.id.iv_fingerprint).setOnClickListener {

            // An empty list is checked first; a positive offset covers both "still outside the
            // range" and "no fix yet", since the offset starts at 1.0f. At zero it starts the sign
            // page only if both a point and a location exist, and never shows a toast.
            val warningMessage = if (settings.isEmpty()) {
                //暂无考勤设置
                "暂无考勤规则"
            } else if (signPointRangeOffset > 0) {
                //本次定位点超出了范围
                "未进入考勤范围"
            } else {
                //可以签到点击签到
                //处理选中的考勤点
                selectSignPoint?.let { selectedPoint ->
                    currentLocation?.let { curLocation ->
                        AttendanceSignActivity.start(this,
                            selectedPoint.settingsId,
                            curLocation.latitude,
                            curLocation.longitude,
                            curLocation.address
                        )
                    }
                }
                return@setOnClickListener
            }

            val toast = Toast.makeText(this, warningMessage, Toast.LENGTH_SHORT)
            toast.show()
        }

        //开始动画
        (findViewById<AppCompatImageView>(R.id.iv_fingerprint_background).drawable as? Animatable)?.start()

        // The date line must be formatted while dateFormat still has its year-month-day pattern;
        // the applyPattern below then changes it for this call and for the ticker.
        val calendar =
            Calendar.getInstance()

        findViewById<TextView>(R.id.tv_attendance_date_top).text =
            dateFormat.format(calendar.time) + calendar.getDisplayName(
                Calendar.DAY_OF_WEEK,
                Calendar.LONG,
                Locale.getDefault()
            )

        dateFormat.applyPattern("HH:mm")
        findViewById<TextView>(R.id.tv_attendance_time).text =
            dateFormat.format(calendar.time)
    }

    private fun setupSettingsList() {

        findViewById<RecyclerView>(R.id.rv_attendance_settings).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_attendance_settings).adapter = settingAdapter
        findViewById<RecyclerView>(R.id.rv_attendance_settings).addDefaultDecoration(this)
    }

    /**
     * On a null or empty result the place label is set to a placeholder and settings keep their
     * previous contents.
     */
    private fun loadAttendanceSettings() {
        AppClient.apiStore.getAttendanceSetting()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<List<AttendanceSetting>>(this) {
                    override fun onResult(list: List<AttendanceSetting>?) {
                        if (list == null || list.isEmpty()) {
                            findViewById<TextView>(R.id.tv_located_place).text = "无"
                            return
                        }
                        // The list is replaced rather than appended, and selection is refreshed
                        // straight away, which only takes effect if a location is already known.
                        settings.clear()
                        settings.addAll(list)
                        settingAdapter.refresh(settings)
                        refreshSignPointState()
                    }
                })
    }

    /**
     * 对签到点进行排序
     */
    private fun sortSignPoints() {
        // Turned off once the user picks a row, so later fixes keep that index pointing at the
        // same point.
        if (shouldSortSignPoints) {
            currentLocation?.let {
                val lng = LatLng(it.latitude, it.longitude)
                settings.sortWith(DistanceComparator(lng))
            }
        }
    }

    /**
     * 选择当前距离签到点最近的签到点
     */
    private fun selectCurrentSetting() {
        // Guards an empty list and an adapterPosition of -1 (NO_POSITION) from a tap during a
        // layout change; the previous selection then stays.
        if (selectSignPointIndex !in settings.indices) {
            return
        }
        selectSignPoint = settings[selectSignPointIndex]
        findViewById<TextView>(R.id.tv_located_place).text = selectSignPoint?.signLocation
    }

    /**
     * 更新选中的考勤点的距离信息并给出提示
     */
    @SuppressLint("SetTextI18n")
    private fun updateDistanceInfo() {
        // Needs both a selected point and a location; otherwise the offset and the range label
        // keep their last values.
        selectSignPoint?.let { selectedPoint ->
            val currentLocation = currentLocation ?: return

            val point = LatLng(selectedPoint.signLatitude, selectedPoint.signLongitude)
            val dis = AMapUtils.calculateLineDistance(
                    point,
                    LatLng(currentLocation.latitude, currentLocation.longitude))
            // Distance beyond the allowed radius, in metres. Example: a point 350 m away with
            // errorRange 200 gives 150; a point 120 m away gives -80, clamped to 0 below.
            signPointRangeOffset = dis - selectedPoint.errorRange * 1.0f
            if (signPointRangeOffset < 0) {
                signPointRangeOffset = 0f
            }

            //是否进入考勤范围提示
            if (signPointRangeOffset == 0f) {
                findViewById<TextView>(R.id.tv_located_offset).text = "已进入考勤范围"
                findViewById<ImageView>(R.id.iv_warn_icon).setImageResource(R.drawable.succeed)
            } else {
                // Shown in kilometres: an offset of 150 m passes 0.15 to DigitUtil.format.
                findViewById<TextView>(R.id.tv_located_offset).text =
                        "距离考勤范围" + DigitUtil.format(signPointRangeOffset / 1000) + "公里"
                findViewById<ImageView>(R.id.iv_warn_icon).setImageResource(R.drawable.attendance_warn)
            }
        }
    }

    /**
     * Sort must run before selection so index 0 is the nearest point, and selection before the
     * distance update, which reads selectSignPoint.
     */
    private fun refreshSignPointState() {
        sortSignPoints()
        selectCurrentSetting()
        updateDistanceInfo()
    }

    @SuppressLint("SetTextI18n")
    private fun loadSignInfo() {

        AppClient.apiStore.findSign()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<SignInfo>(this) {
                    override fun onResult(data: SignInfo?) {
                        if (data == null) {
                            return
                        }
                        val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                        // A value of 0 or less means no record, so the label keeps its layout
                        // text.
                        if (data.signinTime > 0) {
                            findViewById<TextView>(R.id.tv_attendance_sign_in).text = "签到 " + timeFormat.format(Date(data.signinTime))
                        }

                        if (data.signoutTime > 0) {
                            findViewById<TextView>(R.id.tv_attendance_sign_out).text = "签退 " + timeFormat.format(Date(data.signoutTime))
                        }

                        // The late and early tags are always reset, so a tag hidden on one load
                        // does not linger from an earlier one.
                        findViewById<TextView>(R.id.tv_attendance_sign_in_tag).visibility =
                                if (data.lateOn > 0) View.VISIBLE else View.GONE
                        findViewById<TextView>(R.id.tv_attendance_sign_out_tag).visibility =
                                if (data.earlyOff > 0) View.VISIBLE else View.GONE

                    }
                })
    }

    /**
     * 签到点列表适配器
     */
    private inner class SettingAdapter : AbstractRecyclerViewAdapter<Any, AbstractRecyclerViewHolder<Any>>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractRecyclerViewHolder<Any> {
            val itemView =
                LayoutInflater.from(parent.context).inflate(R.layout.item_attendance_setting, parent, false)
            return SettingViewHolder(itemView)
        }

        /**
         * 签到点控制
         */
        private inner class SettingViewHolder internal constructor(itemView: View) :
                AbstractRecyclerViewHolder<Any>(itemView) {

            /**
             * A tap freezes sorting, selects this row's position, recomputes distance against it
             * and hides the list.
             */
            init {
                itemView.setOnClickListener {
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    //选择上述签到点控制
                    this@AttendanceActivity.shouldSortSignPoints = false
                    this@AttendanceActivity.selectSignPointIndex = adapterPosition

                    this@AttendanceActivity.refreshSignPointState()

                    this@AttendanceActivity.findViewById<RecyclerView>(R.id.rv_attendance_settings).visibility = View.GONE
                }
            }

            /**
             * Text is only set when the inflated item root is itself a TextView.
             */
            internal fun bindSetting(signPoint: AttendanceSetting) {
                if (itemView is TextView) {
                    (itemView as TextView).text = signPoint.signLocation
                }
            }

            override fun bindData(model: Any) {
                bindSetting(model as AttendanceSetting)
            }
        }

    }

    /**
     * Orders points by straight-line distance from lng, nearest first.
     */
    private class DistanceComparator internal constructor(
            /**
             * 用改点的坐标作为对比依据
             */
            private val lng: LatLng) : Comparator<AttendanceSetting> {
        /**
         * 对和某点距离比较
         */
        override fun compare(o1: AttendanceSetting, o2: AttendanceSetting): Int {
            return compareDistance(o1, o2)
        }

        private fun compareDistance(setting1: AttendanceSetting, setting2: AttendanceSetting): Int {
            val p1 = LatLng(setting1.signLatitude, setting1.signLongitude)
            val p2 = LatLng(setting2.signLatitude, setting2.signLongitude)
            val disP1 = AMapUtils.calculateLineDistance(lng, p1)
            val disP2 = AMapUtils.calculateLineDistance(lng, p2)
            // The difference is truncated to an Int, so points less than a metre apart in distance
            // compare equal and keep their relative order under the stable sortWith.
            return (disP1 - disP2).toInt()
        }
    }
}

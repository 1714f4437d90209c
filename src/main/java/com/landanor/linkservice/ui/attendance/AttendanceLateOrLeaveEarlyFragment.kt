/*
 * Shows either the lateness record or the early-leave record for one query, chosen once in
 * onCreate from the detail type argument. onViewCreated sets the total label and the list;
 * loadStatistics then calls the matching endpoint with the inherited params. On the main thread it
 * fills in the total and hands the detail rows to DetailAdapter. Each row binds the sign-in or the
 * sign-out time from the same isLatePage flag, so the label, the endpoint and the row content
 * match.
 */
package com.landanor.linkservice.ui.attendance

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.AttendanceDetail
import com.landanor.linkservice.pojo.AttendanceDetailItem
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.ui.base.AbstractRecyclerViewAdapter
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Locale
import com.landanor.linkservice.utils.requireView

class AttendanceLateOrLeaveEarlyFragment : AbsAttendanceDetailFragment() {

    /**
     * True only when the argument is LATENESS; every other detail type gives the early-leave page.
     */
    private var isLatePage: Boolean = true

    private var adapter: DetailAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The argument must be present: if arguments or the entry is null, the cast to the
        // non-null enum type throws.
        isLatePage = (arguments
            ?.getSerializable("ARG_DETAIL_TYPE") as AttendanceStatisticsDetailActivity.EnumDetailType).let {
            it == AttendanceStatisticsDetailActivity.EnumDetailType.LATENESS
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_attendance_late, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The prefix label switches between the lateness total and the early-leave total.
        requireView().findViewById<TextView>(R.id.tv_amount_pre).text = if (isLatePage) "迟到合计：" else "早退合计："
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rv_late)
        recyclerView.layoutManager = LinearLayoutManager(context)
        adapter = DetailAdapter()
        requireView().findViewById<RecyclerView>(R.id.rv_late).adapter = adapter

        loadStatistics()
    }

    private fun loadStatistics() {
        // params comes from AbsAttendanceDetailFragment and is sent unchanged to either endpoint.
        val observable =
            if (isLatePage) AppClient.apiStore.findLateOnStatistics(params)
            else AppClient.apiStore.findEarlyOffStatistics(params)

        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<AttendanceDetail>(this) {

                // A total of 35 is shown as "35min".
                @SuppressLint("SetTextI18n")
                override fun onResult(model: AttendanceDetail?) {
                    // If model is null, the text is left empty.
                    requireView().findViewById<TextView>(R.id.tv_amount).text = model?.total?.let { "${it}min" } ?: ""
                    // model?.detail passes null to refresh when no model arrives.
                    adapter?.refresh(model?.detail)
                }
            })
    }

    private inner class DetailAdapter : AbstractRecyclerViewAdapter<AttendanceDetailItem, AbstractRecyclerViewHolder<AttendanceDetailItem>>() {

        /**
         * Month and day without padding, so 7 March gives "3月7日".
         */
        private val dateFormat = SimpleDateFormat("M月d日", Locale.getDefault())
        /**
         * "H:mm" pads the minutes, so 9:05 is shown as "9:05".
         */
        private val timeFormat = SimpleDateFormat("H:mm", Locale.getDefault())

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailViewHolder {
            val view =
                LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.item_attendance_detail_late_or_leave_early, parent, false)
            return DetailViewHolder(view)
        }

        private inner class DetailViewHolder(itemView: View) : AbstractRecyclerViewHolder<AttendanceDetailItem>(itemView) {

            private val dateView = itemView.findViewById<TextView>(R.id.tv_date)
            private val timeView = itemView.findViewById<TextView>(R.id.tv_time)
            private val amountView = itemView.findViewById<TextView>(R.id.tv_amount)

            override fun bindData(item: AttendanceDetailItem) {
                // Rows follow the fragment's page type, so one adapter class serves both pages.
                if (isLatePage) bindSignin(item)
                else bindSignout(item)
            }

            @SuppressLint("SetTextI18n")
            private fun bindSignin(item: AttendanceDetailItem) {
                // Date and time are both taken from signinTime, so the date shown is the sign-in
                // day.
                dateView.text = dateFormat.format(item.signinTime)
                timeView.text = "上班签到：${timeFormat.format(item.signinTime)}"
                // Visibility is set in both branches because holders are reused, and a row without
                // lateness would otherwise keep an earlier row's amount. The condition reads
                // lateOn while the text shows lateonMinute.
                if (item.lateOn > 0) {
                    amountView.visibility = View.VISIBLE
                    amountView.text = "迟到${item.lateonMinute}min"
                } else {
                    amountView.visibility = View.GONE
                }
            }

            @SuppressLint("SetTextI18n")
            private fun bindSignout(item: AttendanceDetailItem) {
                dateView.text = dateFormat.format(item.signoutTime)
                timeView.text = "下班签退：${timeFormat.format(item.signoutTime)}"
                // Same rule as bindSignin, with earlyOff deciding visibility and earlyoffMinute
                // giving the text; an earlyoffMinute of 12 shows "早退12min".
                if (item.earlyOff > 0) {
                    amountView.visibility = View.VISIBLE
                    amountView.text = "早退${item.earlyoffMinute}min"
                } else {
                    amountView.visibility = View.GONE
                }
            }
        }
    }

}

/*
 * Shows a calendar of work plans, the plans of the selected day and a shortcut to create a new
 * plan. The calendar fragment drives two loads. Picking a day stores it in searchDate and reloads
 * that day's list, and changing the month reloads the per-day markers for that month. onResume
 * repeats both loads, so changes made in the detail screen appear on return. Each list row opens
 * its plan and can toggle the plan's completion status on the server.
 */
package com.landanor.linkservice.ui.work.plan

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.TextView

import com.tbruyelle.rxpermissions2.RxPermissions
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.http.ResponseListData
import com.landanor.linkservice.pojo.work.MonthWorkSummary
import com.landanor.linkservice.pojo.work.WorkPlan
import com.landanor.linkservice.pojo.work.WorkPlanStatus
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.ui.base.AbstractRecyclerViewAdapter
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.common.CalendarFragment
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.utils.throttleClicks

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class WorkPlanActivity : KtBaseActivity() {

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, WorkPlanActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Held as a field so the month-summary callback can push markers into it after the fragment is
     * attached.
     */
    private val calendarFragment = CalendarFragment.newInstance()
    /**
     * The day whose plans are listed; it starts as today and is also the default day for new
     * plans.
     */
    private var searchDate = Date()
    private var shownMonth = Date()
    private val planAdapter = PlanAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_work_plan)
        calendarFragment.setOnDateSelectListener {
            searchDate = it!!
            loadPlans()
        }
        calendarFragment.setOnMonthChangedListener {
            shownMonth = it!!
            loadMonthSummary(shownMonth)
        }
        supportFragmentManager.beginTransaction()
                .replace(R.id.fl_calendar_container, calendarFragment, "calendar")
                .commit()

        findViewById<RecyclerView>(R.id.rv_plans).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_plans).adapter = planAdapter

        // A new plan defaults to 08:00:00.000 on the selected day; clearing seconds and
        // milliseconds keeps the preset time exact.
        findViewById<ImageView>(R.id.iv_add_plan).setOnClickListener {
            val calendar = Calendar.getInstance()
            calendar.time = searchDate
            calendar[Calendar.HOUR_OF_DAY] = 8
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            WorkPlanDetailActivity.start(this, null, calendar.time)
        }

        // Asks for calendar read and write access up front; the grant result is not observed here.
        RxPermissions(this).request(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR).subscribe()
    }

    override fun onResume() {
        super.onResume()
        loadPlans()
        // Loads markers for the month that the calendar shows.
        loadMonthSummary(shownMonth)
    }

    private fun loadPlans() {
        // Only the calendar day of searchDate is sent, as yyyy-MM-dd, so its time of day does not
        // affect the query.
        val formater = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        AppClient.apiStore
                .queryWorkPlans(formater.format(searchDate))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<ResponseListData<WorkPlan>>(this) {
                    override fun onResult(model: ResponseListData<WorkPlan>?) {
                        // model?.list is null when the response is null, and that null is passed
                        // to refresh as is.
                        planAdapter.refresh(model?.list)
                    }
                })
    }

    private fun loadMonthSummary(date: Date) {
        val formater = SimpleDateFormat("yyyy-MM", Locale.getDefault())
        AppClient.apiStore
                .queryMonthWorkPlans(formater.format(date))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<ResponseListData<MonthWorkSummary>>(this) {
                    override fun onResult(model: ResponseListData<MonthWorkSummary>?) {
                        // The pattern is switched to the day format only after the request string
                        // was built, so the same formatter can now parse each yyyy-MM-dd planDay.
                        formater.applyPattern("yyyy-MM-dd")
                        // Each pair holds a plan day and a flag that is false only for OVERDUE
                        // status; every other status yields true.
                        val schedulers = ArrayList<Pair<Date, Boolean>>()
                        model?.list?.forEach {
                            schedulers.add(Pair(formater.parse(it.planDay),
                                    it.planStatus != WorkPlanStatus.OVERDUE.name))
                        }
                        calendarFragment.refreshSchedulers(schedulers)
                    }
                })
    }

    private class PlanAdapter : AbstractRecyclerViewAdapter<WorkPlan, PlanAdapter.PlanViewHolder>() {

        /**
         * One formatter is shared by all rows and shows only the hour and minute of planTime.
         */
        private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlanViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_work_plan, parent, false)
            return PlanViewHolder(view)
        }

        private inner class PlanViewHolder(itemView: View) : AbstractRecyclerViewHolder<WorkPlan>(itemView) {

            private val titleView = itemView.findViewById<TextView>(R.id.tv_item_plan_title)
            private val dateView = itemView.findViewById<TextView>(R.id.tv_item_plan_date)
            private val contentView = itemView.findViewById<TextView>(R.id.tv_item_play_mark)
            private val completedView = itemView.findViewById<CheckedTextView>(R.id.ctv_completed)

            init {
                // The plan is looked up by the holder's adapterPosition when the tap happens, so
                // the click uses whichever item is bound at that moment.
                itemView.throttleClicks().subscribe {
                    if (adapterPosition == RecyclerView.NO_POSITION) return@subscribe
                    WorkPlanDetailActivity.start(itemView.context, getItem(adapterPosition))
                }
                completedView.throttleClicks().subscribe {
                    if (adapterPosition == RecyclerView.NO_POSITION) return@subscribe
                    // The box and its label flip locally before the matching status is sent on the
                    // io scheduler.
                    completedView.isChecked = !completedView.isChecked
                    completedView.setText(if (completedView.isChecked) "已完成" else "未完成")
                    val status = if (completedView.isChecked) WorkPlanStatus.COMPLETED else WorkPlanStatus.WAIT
                    val previousChecked = !completedView.isChecked
                    AppClient.apiStore
                            .updateWorkPlanStatus(getItem(adapterPosition).workPlanId, status.name)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ }, {
                                completedView.isChecked = previousChecked
                                completedView.setText(if (previousChecked) "已完成" else "未完成")
                            })
                }
            }

            fun bind(item: WorkPlan) {
                titleView.text = item.planTitle
                ViewUtils.textView(contentView, item.planContent)
                dateView.text = timeFormat.format(item.planTime)
                // Only COMPLETED shows as checked, and every other status shows as not completed.
                // Both branches set the state explicitly because recycled holders keep the
                // previous row's check state.
                if (WorkPlanStatus.valueOf(item.planStatus) == WorkPlanStatus.COMPLETED) {
                    completedView.isChecked = true
                    completedView.text = "已完成"
                } else {
                    completedView.isChecked = false
                    completedView.text = "未完成"
                }
            }

            override fun bindData(item: WorkPlan) {
                bind(item)
            }
        }
    }
}

/*
 * Shows a user's work summary counts for a period picked in an embedded KpiDateFilterFragment.
 * Each time the fragment reports new start and end dates, loadSummary formats both with
 * dateFormat. It then queries the server for the user named in the launching intent and writes the
 * returned counts into the text views on the main thread.
 */
package com.landanor.linkservice.ui.kpi

import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle

import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.KpiWorkSummary
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.kpi.viewmodel.SummaryViewModel
import com.landanor.linkservice.utils.DigitUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_kpi_summary.*

import org.jetbrains.anko.intentFor

class SummaryActivity : KtBaseActivity() {
    private val fragment by lazy { KpiDateFilterFragment() }
    /**
     * Both period bounds are sent as text in this pattern: year-month-day, then 24-hour hours,
     * minutes and seconds.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    private fun loadSummary(userId: Int, start: Date, end: Date) {
        AppClient.apiStore.queryKpiWorkSummary(userId, dateFormat.format(start), dateFormat.format(end))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<KpiWorkSummary>(this) {
                    // A null result leaves the previous counts on screen. The leave count goes
                    // through DigitUtil.format with 1, while the other counts use plain toString.
                    override fun onResult(model: KpiWorkSummary?) {
                        model?.apply {
                            tv_dairy_num.text = diaryNums.toString()
                            tv_fieldwork_num.text = fieldworkNums.toString()
                            tv_attendance_num.text = attendanceNums.toString()
                            tv_no_attendance_num.text = noAttendanceNums.toString()
                            tv_late_num.text = beLateNums.toString()
                            tv_early_leave_num.text = leaveEarlyNums.toString()
                            tv_leave_num.text = DigitUtil.format(leaveNums, 1)
                        }
                    }
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kpi_summary)
        // A missing userId extra reads as 0.
        val userId = intent.getIntExtra("userId", 0)
        ViewModelProviders.of(this).get(SummaryViewModel::class.java).init(intent.getIntExtra("userId", 0))
        title_bar.setTitle("工作总结")
        // The listener is registered before the fragment is committed, so it is already in place
        // for any period the fragment reports once attached.
        fragment.setOnTimeChangeListener { start, end ->
            loadSummary(userId, start, end)
        }
        supportFragmentManager.beginTransaction().replace(R.id.fl_container, fragment, "filter").commit()
    }

    companion object {

        /**
         * Puts userId into the extras; it is the only value onCreate reads.
         */
        fun start(context: Context, userId: Int) {
            context.startActivity(context.intentFor<SummaryActivity>("userId" to userId))
        }
    }
}

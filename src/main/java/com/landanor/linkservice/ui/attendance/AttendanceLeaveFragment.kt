/*
 * Shows a user's leave for an attendance period: the layout is inflated, a LeaveFragment for the
 * user and time range from the parent's params is embedded, and its result list is summed per
 * leave type into six text views. Control runs from view creation to the child fragment's result
 * callback, then to showLeaveTotals.
 */
package com.landanor.linkservice.ui.attendance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.work.Leave
import com.landanor.linkservice.pojo.work.LeaveReasonEnum
import com.landanor.linkservice.ui.work.fragment.LeaveFragment
import kotlinx.android.synthetic.main.fragment_attendance_leave.*

class AttendanceLeaveFragment : AbsAttendanceDetailFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_attendance_leave,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val time = parseStartAndEndTime()
        // The cast needs params to hold an Int under "userId"; the parsed pair supplies the start
        // and end bounds.
        val fragment = LeaveFragment.newInstance(params["userId"] as Int, time.first, time.second)
        fragment.setOnResultListener {
            showLeaveTotals(it)
        }
        // Replace removes any fragment already in fl_container, and using childFragmentManager
        // ties the child to this fragment's lifecycle.
        childFragmentManager.beginTransaction()
            .replace(R.id.fl_container, fragment, "leave")
            .commit()
    }

    // Leave types are matched by enum name, and any other type is skipped. A null list leaves
    // every total at 0.0. For example, SICK records of 0.5 and 1.0 show "1.5".
    private fun showLeaveTotals(it: List<Leave>?) {
        var personalCount = 0.0f
        var sickCount = 0.0f
        var changeCount = 0.0f
        var annualCount = 0.0f
        var marriageCount = 0.0f
        var parentCount = 0.0f
        it?.forEach { leave ->
            when (leave.leaveType) {
                LeaveReasonEnum.PERSONAL.name -> personalCount += leave.totalDay
                LeaveReasonEnum.SICK.name -> sickCount += leave.totalDay
                LeaveReasonEnum.WORKDAYOFF.name -> changeCount += leave.totalDay
                LeaveReasonEnum.ANNUAL.name -> annualCount += leave.totalDay
                LeaveReasonEnum.MARITAL.name -> marriageCount += leave.totalDay
                LeaveReasonEnum.BEAR.name -> parentCount += leave.totalDay
            }
        }
        tv_business_leave.text = personalCount.toString()
        tv_sick_leave.text = sickCount.toString()
        tv_exchange_leave.text = changeCount.toString()
        tv_annual_leave.text = annualCount.toString()
        tv_marriage_leave.text = marriageCount.toString()
        tv_parental_leave.text = parentCount.toString()
    }
}

/*
 * Hosts FieldworkFragment in fl_container for one user and time range, taking the user id from
 * params and the range from the inherited parseStartAndEndTime.
 */
package com.landanor.linkservice.ui.attendance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.landanor.linkservice.R
import com.landanor.linkservice.ui.work.fragment.FieldworkFragment

class AttendanceFieldworkFragment : AbsAttendanceDetailFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_attendance_fieldwork, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val (startTime, endTime) = parseStartAndEndTime()
        // replace swaps out any fragment already in the container instead of stacking another;
        // params["userId"] must be an Int or the cast throws.
        childFragmentManager.beginTransaction()
            .replace(R.id.fl_container, FieldworkFragment.newInstance(params["userId"] as Int, startTime, endTime), "fieldwork")
            .commit()
    }
}

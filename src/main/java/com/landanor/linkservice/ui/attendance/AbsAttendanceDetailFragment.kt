package com.landanor.linkservice.ui.attendance

import android.os.Bundle

import com.landanor.linkservice.ui.base.KtBaseFragment

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Base of the attendance detail pages. newInstance builds the page class the detail type names
 * and gives it the user, the searched day (yyyy-MM-dd) and its cycle (DAY, WEEK or MONTH);
 * params holds them as the statistics requests take them.
 */
abstract class AbsAttendanceDetailFragment : KtBaseFragment() {

    protected val params: MutableMap<String, Any> = mutableMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            params["userId"] = getInt(ARG_USER_ID)
            params["statisticsTime"] = getString(ARG_SEARCH_TIME) ?: ""
            params["cycleType"] = getString(ARG_SEARCH_TIME_TYPE) ?: "DAY"
        }
    }

    /**
     * The first and the last millisecond of the cycle holding the searched day; a week starts on
     * Monday.
     */
    protected fun parseStartAndEndTime(): Pair<Long, Long> {
        val calendar = Calendar.getInstance()
        calendar.time = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(params["statisticsTime"] as String)!!
        val field = when (params["cycleType"]) {
            "WEEK" -> {
                calendar.add(Calendar.DAY_OF_MONTH, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7))
                Calendar.WEEK_OF_YEAR
            }
            "MONTH" -> {
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                Calendar.MONTH
            }
            else -> Calendar.DAY_OF_MONTH
        }
        val start = calendar.timeInMillis
        calendar.add(field, 1)
        return Pair(start, calendar.timeInMillis - 1)
    }

    companion object {
        private const val ARG_USER_ID = "ARG_USER_ID"
        private const val ARG_SEARCH_TIME = "ARG_SEARCH_TIME"
        private const val ARG_SEARCH_TIME_TYPE = "ARG_SEARCH_TIME_TYPE"
        private const val ARG_DETAIL_TYPE = "ARG_DETAIL_TYPE"

        fun newInstance(userId: Int, searchTime: String?, searchTimeType: String?,
                        detailType: AttendanceStatisticsDetailActivity.EnumDetailType): AbsAttendanceDetailFragment {
            val fragment = detailType.getImplementClass().newInstance()
            fragment.arguments = Bundle().apply {
                putInt(ARG_USER_ID, userId)
                putString(ARG_SEARCH_TIME, searchTime)
                putString(ARG_SEARCH_TIME_TYPE, searchTimeType)
                putSerializable(ARG_DETAIL_TYPE, detailType)
            }
            return fragment
        }
    }
}

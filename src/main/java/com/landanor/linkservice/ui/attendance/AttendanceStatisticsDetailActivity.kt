/*
 * Shows one kind of attendance detail for a user. The companion start method packs the user id,
 * search time, time type and detail type into the intent, and onCreate reads them back. It then
 * titles the bar from the detail type and puts the matching fragment in the container.
 * EnumDetailType ties each kind to its title and its fragment class, and LATENESS and LEAVE_EARLY
 * share one fragment. The enum travels as a Serializable extra, so this screen expects to be
 * opened through start.
 */
package com.landanor.linkservice.ui.attendance

import android.content.Context
import android.os.Bundle
import com.landanor.linkservice.R
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.view.TitleBar
import kotlinx.android.synthetic.main.activity_attendance_statistics_detail.*
import org.jetbrains.anko.intentFor

class AttendanceStatisticsDetailActivity : KtBaseActivity() {
    companion object {
        const val ARG_USER_ID = "ARG_USER_ID"
        const val ARG_SEARCH_TIME = "ARG_SEARCH_TIME"
        const val ARG_SEARCH_TIME_TYPE = "ARG_SEARCH_TIME_TYPE"
        const val ARG_DETAIL_TYPE = "ARG_DETAIL_TYPE"

        /**
         * Writes every extra that onCreate reads back. onCreate needs the detail type extra to
         * cast it, so other launch paths must supply it too.
         */
        fun start(context: Context, userId: Int, searchTime: String, searchTimeType: String, detailType: EnumDetailType) {
            context.startActivity(context.intentFor<AttendanceStatisticsDetailActivity>(ARG_USER_ID to userId, ARG_SEARCH_TIME to searchTime, ARG_SEARCH_TIME_TYPE to searchTimeType, ARG_DETAIL_TYPE to detailType))
        }
    }

    @Suppress("unused")
    enum class EnumDetailType {
        LATENESS,
        LEAVE_EARLY,
        LEAVE,
        UNSIGN,
        FIELDWORK;

        fun getTitle(): String {
            return when (this) {
                LATENESS -> "迟到详情"
                LEAVE_EARLY -> "早退详情"
                LEAVE -> "请假详情"
                UNSIGN -> "未考勤详情"
                FIELDWORK -> "外勤详情"
            }
        }

        /**
         * Maps each kind to the fragment class that renders it. The when is exhaustive, so a new
         * constant needs a branch both here and in getTitle.
         */
        fun getImplementClass(): Class<out AbsAttendanceDetailFragment> {
            return when (this) {
                LATENESS -> AttendanceLateOrLeaveEarlyFragment::class.java
                LEAVE_EARLY -> AttendanceLateOrLeaveEarlyFragment::class.java
                LEAVE -> AttendanceLeaveFragment::class.java
                UNSIGN -> AttendanceUnSignFragment::class.java
                FIELDWORK -> AttendanceFieldworkFragment::class.java
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attendance_statistics_detail)
        // If no user id was passed, it reads as -1.
        val userId = intent.getIntExtra(ARG_USER_ID, -1)
        val searchTime = intent.getStringExtra(ARG_SEARCH_TIME)
        val searchTimeType = intent.getStringExtra(ARG_SEARCH_TIME_TYPE)
        // start stored the enum as a Serializable, so this cast gets back the same constant.
        val detailType = intent.getSerializableExtra(ARG_DETAIL_TYPE) as EnumDetailType
        (title_bar as TitleBar).setTitle(detailType.getTitle())
        // AbsAttendanceDetailFragment.newInstance builds the fragment from the same four values,
        // and the fragment is tagged with the constant's name.
        supportFragmentManager.beginTransaction()
                .replace(R.id.fl_container, AbsAttendanceDetailFragment.newInstance(userId, searchTime, searchTimeType, detailType), detailType.name)
                .commit()
    }
}

/*
 * Holds the discovery filter selections as a Parcelable value and derives request ids, display
 * text and yyyy-MM-dd strings from them. Times are epoch milliseconds with 0 meaning unset; reset
 * restores that state and dateValid checks the range.
 */
package com.landanor.linkservice.ui.discovery

import android.os.Parcel
import android.os.Parcelable
import com.landanor.linkservice.pojo.FieldworkLabel
import com.landanor.linkservice.pojo.User
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.android.parcel.Parcelize

@Parcelize
data class FilterParamData(
    val selectUsers: MutableSet<User> = mutableSetOf(),
    var switchChecked: Boolean = false,
    var selectLabel: FieldworkLabel? = null,
    var selectStartTime: Long = 0L,
    var selectEndTime: Long = 0L
) : Parcelable {
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    fun selectUsersIds(): MutableList<Int> {
        val ids = mutableListOf<Int>()
        if (selectUsers.isNotEmpty()) {
            for (selectUser in selectUsers) {
                ids.add(selectUser.userId)
            }
        }
        return ids
    }

    /**
     * Joins names with a full-width comma and none after the last, e.g. users A and B give "A，B";
     * an empty set returns "" early.
     */
    fun selectUsersName(): String {
        return StringBuilder().apply {
            if (selectUsers.isEmpty()) {
                return ""
            }
            var i = 0
            for (user in selectUsers) {
                append(user.name)
                if (i != selectUsers.size - 1) {
                    append("，")
                }
                i++
            }
        }.toString()
    }

    fun startTimeForUI(): String {
        return if (selectStartTime != 0L) {
            timeForUI(Date(selectStartTime))
        } else {
            ""
        }
    }

    /**
     * Unlike startTimeForUI, this also formats an unset 0, yielding the epoch date.
     */
    fun startTimeForParams(): String {
        return timeForUI(Date(selectStartTime))
    }

    fun endTimeForUI(): String {
        return if (selectEndTime != 0L) {
            timeForUI(Date(selectEndTime))
        } else {
            ""
        }
    }

    fun endTimeForParams(): String {
        return timeForUI(Date(selectEndTime))
    }

    fun timeForUI(date: Date): String {
        return dateFormat.format(date)
    }

    fun reset() {
        // Clears the set in place, so anything holding selectUsers sees it empty.
        selectUsers.clear()
        selectLabel = null
        switchChecked = false
        selectStartTime = 0
        selectEndTime = 0
    }

    /**
     * Returns the message for the first failing rule, or "" when valid; e.g. start 5, end 3
     * reports start after end, while start 5, end 0 asks for an end time.
     */
    fun dateValid(): String {
        return if (selectEndTime != 0L && selectStartTime > selectEndTime) {
            "开始时间不能大于结束时间"
        } else if (selectStartTime > 0 && selectEndTime == 0L) {
            "请选择结束时间"
        } else if (selectEndTime > 0 && selectStartTime == 0L) {
            "请选择开始时间"
        } else {
            ""
        }
    }
}

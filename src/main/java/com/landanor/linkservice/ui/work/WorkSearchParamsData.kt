/*
 * Holds the work-search filter state: chosen users, a switch, a category and a start–end date
 * range, with times as epoch milliseconds where 0 means unset. It is Parcelable so it can travel
 * between screens. Its helpers turn that state into request values, display text and a validation
 * message, and reset clears everything in place.
 */
package com.landanor.linkservice.ui.work

import android.os.Parcelable
import com.landanor.linkservice.pojo.User
import kotlinx.android.parcel.IgnoredOnParcel
import kotlinx.android.parcel.Parcelize
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Parcelize
data class WorkSearchParamsData(
    val selectUsers: MutableSet<User> = mutableSetOf(), // 选择的用户信息
    var switchChecked: Boolean = false, // 开关状态
    var selectCategory: String = "", // 选择的类别
    var selectCategoryType: String = "", // 选择的类别类型
    var selectStartTime: Long = 0, // 选择的开始时间
    var selectEndTime: Long = 0 // 选择的结束时间
) : Parcelable {

    /**
     * The formatter is skipped when writing the parcel and is rebuilt in every new instance; it
     * uses the default locale and time zone.
     */
    @IgnoredOnParcel
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    /**
     * 获取筛选的用户ID
     */
    fun selectUsersIds(): List<Int> {

        // The ids follow the iteration order of selectUsers, which is the same order
        // selectUsersName uses.
        val ids = arrayListOf<Int>()

        if (selectUsers.isNotEmpty()) {
            selectUsers.forEach {
                ids.add(it.userId)
            }
        }
        return ids
    }

    /**
     * 获取筛选的用户
     */
    fun selectUsersName(): String {
        if (selectUsers.isEmpty())
            return ""
        val stringBuilder = StringBuilder()
        // Names are joined with a full-width comma and no trailing separator, e.g. two users A and
        // B give "A，B".
        selectUsers.forEachIndexed { index, it ->
            stringBuilder.append(it.name)
            if (index != selectUsers.size - 1) {
                stringBuilder.append("，")
            }
        }
        return stringBuilder.toString()
    }

    /**
     * 获取筛选时间选 开始时间 for request params
     */
    fun startTimeForParams(): String {
        // Unlike startTimeForUI, this formats even 0, giving the day of epoch millisecond 0 in the
        // default time zone.
        return dateFormat.format(selectStartTime)
    }

    /**
     * 获取筛选时间 开始时间 for user
     */
    fun startTimeForUI(): String {
        return if (selectStartTime != 0L) dateFormat.format(selectStartTime) else ""
    }

    /**
     * 获取筛选时间 结束时间 for request params
     */
    fun endTimeForParams(): String {
        return dateFormat.format(selectEndTime)
    }

    /**
     * 获取筛选时间 结束时间 for user
     */
    fun endTimeForUI(): String {
        return if (selectEndTime != 0L) dateFormat.format(selectEndTime) else ""
    }

    /**
     * 时间格式化，用于界面显示
     */
    fun timeForUI(date: Date): String {
        return dateFormat.format(date)
    }

    /**
     * 校验时间类型是否完整
     */
    fun dateValid(): String = when {
        // Checks run in order and the first failure wins; an empty string means the range is
        // valid, which includes both ends unset.
        selectEndTime > 0L && selectStartTime > selectEndTime -> "开始时间不能大于结束时间"
        selectStartTime > 0L && selectEndTime == 0L -> "请选择结束时间"
        selectEndTime > 0L && selectStartTime == 0L -> "请选择开始时间"
        else -> ""
    }

    /**
     * 数据重置，主要用来清空数据
     */
    fun reset() {
        // selectUsers is a val, so it is cleared in place and any holder of the same set sees it
        // emptied.
        selectUsers.clear()
        selectCategory = ""
        selectCategoryType = ""
        switchChecked = false
        selectStartTime = 0L
        selectEndTime = 0L
    }
}

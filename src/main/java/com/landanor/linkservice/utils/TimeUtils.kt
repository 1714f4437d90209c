package com.landanor.linkservice.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Date texts for the lists and forms; times are epoch milliseconds.
 */
object TimeUtils {
    const val FORMAT_YMD = "yyyy-MM-dd"
    const val FORMAT_YMD_HM = "yyyy-MM-dd HH:mm"
    const val FORMAT_Md = "M月d日"
    const val FORMAT_HH_MM = "HH:mm"

    fun timeFormatData(time: Long, format: String): String = timeFormatData(Date(time), format)

    @JvmStatic
    fun timeFormatData(date: Date, format: String): String = SimpleDateFormat(format, Locale.getDefault()).format(date)

    /**
     * "刚刚" within a minute, "5分钟前" within an hour, then "今天 09:30", "昨天 09:30", "3月5日 09:30"
     * in this year and "2018-03-05 09:30" before it.
     */
    fun getFormattedTime(time: Long): String {
        val diff = System.currentTimeMillis() - time
        if (diff in 0 until 60_000L) return "刚刚"
        if (diff in 0 until 3_600_000L) return "${diff / 60_000L}分钟前"
        val then = Calendar.getInstance().apply { timeInMillis = time }
        val today = Calendar.getInstance()
        val hm = timeFormatData(time, FORMAT_HH_MM)
        return when {
            then.get(Calendar.YEAR) != today.get(Calendar.YEAR) -> timeFormatData(time, FORMAT_YMD_HM)
            then.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) -> "今天 $hm"
            then.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) - 1 -> "昨天 $hm"
            else -> "${timeFormatData(time, FORMAT_Md)} $hm"
        }
    }

    /**
     * The weekday of the time, "周一" to "周日".
     */
    fun getWeekly(time: Long): String {
        val day = Calendar.getInstance().apply { timeInMillis = time }.get(Calendar.DAY_OF_WEEK)
        return "周" + "日一二三四五六"[day - Calendar.SUNDAY]
    }

    /**
     * The greeting for the hour now: 早上好 before 9, 上午好 before 12, 中午好 before 14, 下午好
     * before 18, else 晚上好.
     */
    fun getCurrentTime(): String {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return when {
            hour < 9 -> "早上好"
            hour < 12 -> "上午好"
            hour < 14 -> "中午好"
            hour < 18 -> "下午好"
            else -> "晚上好"
        }
    }
}

/*
 * Builds a 42-cell month grid (six rows of seven, Sunday first) for an AdapterView. The month
 * shown is the current month shifted by monthOffset, and it is laid out once in init. Cells before
 * the 1st show the last days of the previous month, and cells after the month's end count up from
 * 1. notifyClickDate records the selected cell and notifySchedules marks cells with dots; both
 * redraw the grid. internalCalendar holds the month shown, while calcCalendar is shared scratch
 * space that several methods overwrite.
 */
package com.landanor.linkservice.ui.common

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.landanor.linkservice.R
import java.util.Calendar
import java.util.Date

class CalendarAdapter(private val context: Context, private val monthOffset: Int) : BaseAdapter() {

    private var daysInMonth = 0
    /**
     * Calendar DAY_OF_WEEK of the 1st, where 1 is Sunday and 7 is Saturday. firstDayOfWeek - 1 is
     * the number of leading cells from the previous month.
     */
    private var firstDayOfWeek = 0
    private var daysInPrevMonth = 0

    private val internalCalendar = Calendar.getInstance()
    private val calcCalendar: Calendar = Calendar.getInstance()

    /**
     * Day number shown in each cell, indexed by grid position.
     */
    private val dayNumbers = arrayOfNulls<Int>(42)

    private var year = 0
    private var month = 0
    /**
     * Today's date, captured before the month offset is applied.
     */
    private var dayOfMonth = 0


    /**
     * Cell whose day number equals today's day of month. It is set for offset months too, but
     * getView highlights it only when monthOffset is 0.
     */
    private var todayPosition = -1
    private var clickPosition = -1


    /**
     * These hold grid positions, not day numbers.
     */
    private val whiteDotDays = mutableListOf<Int>()
    private val redDotDays = mutableListOf<Int>()

    init {
        year = internalCalendar.get(Calendar.YEAR)
        month = internalCalendar.get(Calendar.MONTH)
        dayOfMonth = internalCalendar.get(Calendar.DAY_OF_MONTH)

        // Calendar.add rolls the year over. For example, January with offset -1 becomes December
        // of the previous year.
        internalCalendar.add(Calendar.MONTH, monthOffset)
        computeMonthLayout() //月份布局计算
        fillDayNumbers()  //填充42个格子中，每个格子的日期
    }

    private fun computeMonthLayout() {
        // Works on a copy so that internalCalendar's day of month is left unchanged.
        calcCalendar.timeInMillis = internalCalendar.timeInMillis
        daysInMonth = calcCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)  // 当前月份包含天数
        calcCalendar.set(Calendar.DAY_OF_MONTH, 1)
        firstDayOfWeek = calcCalendar.get(Calendar.DAY_OF_WEEK) // 当前月1号应在的星期
        // The day is already set to 1, so stepping back one month lands on the 1st and is never
        // clamped.
        calcCalendar.add(Calendar.MONTH, -1)
        daysInPrevMonth = calcCalendar.getActualMaximum(Calendar.DAY_OF_MONTH) // 上一个月的天数
    }

    private fun isSameMonth(date: Date): Boolean {
        calcCalendar.time = date
        // Both the year and month fields are compared.
        return calcCalendar.get(Calendar.YEAR) == internalCalendar.get(Calendar.YEAR) &&
                calcCalendar.get(Calendar.MONTH) == internalCalendar.get(Calendar.MONTH)
    }

    private fun isLeadingEmptyCell(position: Int): Boolean {
        return position < firstDayOfWeek - 1
    }

    /**
     * Example: a 31-day month starting on Tuesday (firstDayOfWeek 3) after a 30-day month gives i
     * = 2. Cells 0–1 hold 29 and 30, cells 2–32 hold 1–31, and cells 33–41 hold 1–9.
     */
    private fun fillDayNumbers() {
        val i = firstDayOfWeek - 1
        var k = 1
        for (j in dayNumbers.indices) {
            if (isLeadingEmptyCell(j)) {
                // 计算每个月第一行中非当月的日期
                dayNumbers[j] = daysInPrevMonth - i + 1 + j
            } else if (isCurrentMonthCell(j)) {
                val day = j + 1 - i
                dayNumbers[j] = day
                if (day == dayOfMonth) {
                    todayPosition = j
                }
            } else if (isTrailingEmptyCell(j)) {
                // 计算每个月后面空出的格子
                dayNumbers[j] = k++
            }
        }
    }

    private fun isCurrentMonthCell(position: Int): Boolean {
        return position < daysInMonth + firstDayOfWeek - 1 && position >= firstDayOfWeek - 1
    }

    private fun isTrailingEmptyCell(position: Int): Boolean {
        return position >= daysInMonth + firstDayOfWeek - 1
    }

    private fun hasWhiteDot(position: Int): Boolean {
        return position in whiteDotDays
    }

    private fun hasRedDot(position: Int): Boolean {
        return position in redDotDays
    }

    /**
     * Writes the clicked day into internalCalendar, so getDate afterwards returns the same date.
     * This needs a prior successful notifyClickDate; otherwise clickPosition is -1 and the array
     * access throws.
     */
    fun getClickDate(): Date {
        return internalCalendar.apply {
            set(Calendar.DAY_OF_MONTH, dayNumbers[clickPosition]!!)
        }.time
    }

    override fun getCount(): Int {
        return dayNumbers.size
    }

    fun getDate(): Date {
        return internalCalendar.time
    }

    /**
     * The item is simply its position.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.calendar_item, parent, false)
        val day = view.findViewById<TextView>(R.id.tvDay)
        val numberLayout = view.findViewById<LinearLayout>(R.id.ll_day_number)

        // set text color
        if (isCurrentMonthCell(position)) {
            day.setTextColor(-0x1)
            day.setBackgroundResource(0)
        } else {
            day.setTextColor(-0x52470e)
        }
        day.text = dayNumbers[position].toString()

        // set dot color
        val startDrawable = if (hasRedDot(position)) {
            R.drawable.calendar_dot_red
        } else if (hasWhiteDot(position)) {
            R.drawable.calendar_dot_white
        } else {
            0
        }
        // The dot is drawn below the text, and 0 clears any earlier dot on a recycled view.
        day.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, startDrawable)

        // set click & today background
        val background = if (position == clickPosition) {
            R.drawable.calendar_click_day_background
        } else if (position == todayPosition && monthOffset == 0) {
            R.drawable.calendar_today_background
        } else {
            0
        }
        numberLayout.setBackgroundResource(background)
        return view
    }

    /**
     * Only cells of the displayed month can be selected. Other cells return false and leave the
     * current selection unchanged.
     */
    fun notifyClickDate(position: Int): Boolean {
        if (isCurrentMonthCell(position)) {
            this.clickPosition = position
            notifyDataSetChanged()
            return true
        }
        return false
    }

    /**
     * Replaces all earlier marks and ignores dates outside the displayed month. A true flag gives
     * a white dot and false gives a red dot. Example: with i = 2, a schedule on the 5th marks
     * position 4 + 2 = 6.
     */
    fun notifySchedules(schedules: List<Pair<Date, Boolean>>) {
        this.whiteDotDays.clear()
        this.redDotDays.clear()
        // 第一个格子的空格
        val i = firstDayOfWeek - 1
        schedules.forEach {
            if (isSameMonth(it.first)) {
                calcCalendar.time = it.first
                // This zero-based local day shadows the dayOfMonth field that holds today's day.
                val dayOfMonth = calcCalendar[Calendar.DAY_OF_MONTH] - 1
                if (it.second) {
                    whiteDotDays.add(dayOfMonth + i)
                } else {
                    redDotDays.add(dayOfMonth + i)
                }
            }
        }
        notifyDataSetChanged()
    }
}

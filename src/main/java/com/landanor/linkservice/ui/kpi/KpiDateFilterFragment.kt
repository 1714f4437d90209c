/*
 * Lets the user choose a reporting period as a period type, a year and, except for whole years, a
 * month, quarter or half-year, and reports each choice both as a date range and as text. The three
 * indicator bars share one state made of timeType, selectedYear and selectedIndex. Each click
 * updates that state and calls notifyTimeChanged, which turns it into start and end instants
 * through computeRange and rangeOfMonths, and into a label through formatSelectedLabel. onCreate
 * seeds the state from the fragment arguments, and onViewCreated builds the bars and then reports
 * the starting period once.
 */
package com.landanor.linkservice.ui.kpi

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.landanor.linkservice.R
import net.lucode.hackware.magicindicator.FragmentContainerHelper
import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView
import org.jetbrains.anko.dip
import java.util.Calendar
import java.util.Date
import com.landanor.linkservice.utils.requireView

class KpiDateFilterFragment : Fragment() {

    /**
     * Each helper moves the highlight of one bar. Each stays null until its init method runs in
     * onViewCreated, so the safe calls skip any use before that.
     */
    private var titleHelper: FragmentContainerHelper? = null
    private var yearHelper: FragmentContainerHelper? = null
    private var extraHelper: FragmentContainerHelper? = null

    /**
     * Labels of the third bar, refilled by updateExtraFilter for each period type. Its adapter
     * reads this list on notifyDataSetChanged, so the list must be filled before that call.
     */
    private val extraLabels = mutableListOf<String>()

    /**
     * Holds the time at which the fragment was created and is only read, to pick the default
     * sub-period when the period type changes.
     */
    private val currentCalendar: Calendar = Calendar.getInstance()
    /**
     * Scratch calendar that computeRange and rangeOfMonths change on every range report. Its
     * fields keep their values between calls, so only the fields those methods set are meaningful.
     */
    private val calculateCalendar: Calendar = Calendar.getInstance()

    private var timeType: TimeType = TimeType.MONTH
    private var selectedYear: Int = calculateCalendar.get(Calendar.YEAR)
    /**
     * Zero-based position in the third bar: month 0 to 11, quarter 0 to 3, half 0 or 1, and 0 for
     * a whole year. The default is the current month, e.g. 0 for January.
     */
    private var selectedIndex = calculateCalendar.get(Calendar.MONTH)

    /**
     * Each slot holds at most one listener, and a later registration replaces the earlier one.
     */
    private var dateRangeListener: ((Date, Date) -> Unit)? = null
    private var dateLabelListener: ((String, TimeType, String) -> Unit)? = null

    /**
     * Must equal the first year of the list in initYearIndicator, because selectedYear minus
     * baseYear is used as the year bar position, e.g. 2019 gives 4.
     */
    private var baseYear = 2015

    /**
     * Declaration order is the title bar order, so onViewCreated uses ordinal as the title
     * position. text is the shown title.
     */
    enum class TimeType(val text: String) {
        MONTH("月"),
        QUARTER("季度"),
        HALF_YEAR("半年度"),
        YEAR("年度")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments arrive as strings. achievementTimeType must name a constant, or valueOf
        // throws. A non-numeric achievementYear falls back to the current year. detailTime is
        // decoded by parseSelectedIndex.
        arguments?.apply {
            val typeString = getString("achievementTimeType", TimeType.MONTH.name)
            val yearString = getString(
                "achievementYear",
                calculateCalendar.get(Calendar.YEAR).toString()
            )
            val indexString = getString(
                "detailTime",
                (calculateCalendar.get(Calendar.MONTH) + 1).toString()
            )
            timeType = TimeType.valueOf(typeString)
            selectedYear = yearString.toIntOrNull() ?: calculateCalendar.get(Calendar.YEAR)
            selectedIndex = parseSelectedIndex(timeType, indexString)
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_kpi_date_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The three init calls must run first, because they create the helpers and navigators that
        // the calls below use.
        initTitleIndicator()
        initYearIndicator()
        initExtraIndicator()
        // Only moves the title highlight and skips the click path, so the state read from the
        // arguments is kept.
        titleHelper?.handlePageSelected(timeType.ordinal)
        updateExtraFilter(timeType)
        // Reports the starting period once, so listeners registered before the view exists see the
        // initial selection.
        notifyTimeChanged()
    }

    private fun initTitleIndicator() {
        val commonNavigator = CommonNavigator(context)
        titleHelper = FragmentContainerHelper(requireView().findViewById(R.id.mi_title))
        // Adjust mode spreads the four titles across the full width instead of scrolling them.
        commonNavigator.isAdjustMode = true
        commonNavigator.adapter = object : CommonNavigatorAdapter() {

            private val timeTypes = TimeType.values()

            override fun getCount(): Int {
                return timeTypes.size
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                return LinePagerIndicator(context).apply {
                    mode = LinePagerIndicator.MODE_WRAP_CONTENT
                    setColors((0xff3686ff).toInt())
                }
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                return ColorTransitionPagerTitleView(context).apply {
                    normalColor = 0xff323232.toInt()
                    selectedColor = 0xff3686ff.toInt()
                    text = timeTypes[index].text
                    textSize = 15.0f
                    // A click moves the highlight first, then resets the sub-period and reports.
                    setOnClickListener {
                        titleHelper?.handlePageSelected(index)
                        onFilterTitleChanged(timeTypes[index])
                    }
                }
            }
        }
        requireView().findViewById<MagicIndicator>(R.id.mi_title).navigator = commonNavigator
    }

    private fun initYearIndicator() {
        val datas = mutableListOf<Int>()
        // A fixed list of eleven years, 2015 through 2025. Its first entry must match baseYear.
        for (i in 2015..2025) {
            datas.add(i)
        }
        // A year outside 2015 to 2025 gives a position outside the list.
        var currentIndex = selectedYear - baseYear
        val commonNavigator = CommonNavigator(context)
        yearHelper = FragmentContainerHelper(requireView().findViewById(R.id.mi_year))
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return datas.size
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                return LinePagerIndicator(context).apply {
                    mode = LinePagerIndicator.MODE_EXACTLY
                    // With the width and height both 4 dp and a larger corner radius, the
                    // exact-mode line is drawn as a small rounded mark.
                    roundRadius = activity!!.dip(45).toFloat()
                    lineHeight = activity!!.dip(4).toFloat()
                    lineWidth = activity!!.dip(4).toFloat()
                    setColors((0xff3686ff).toInt())
                }
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                return ColorTransitionPagerTitleView(context).apply {
                    normalColor = 0xffbcd2ff.toInt()
                    selectedColor = 0xff3686ff.toInt()
                    textSize = 15.0f
                    text = datas[index].toString()
                    setOnClickListener {
                        // Storing the clicked position lets the arrow buttons step on from it.
                        currentIndex = index
                        yearHelper?.handlePageSelected(currentIndex)
                        setSelectedYear(datas[index])
                    }
                }
            }
        }
        requireView().findViewById<MagicIndicator>(R.id.mi_year).navigator = commonNavigator
        yearHelper?.handlePageSelected(currentIndex)
        // The arrows keep the position within 0 to size minus 1 and only move the highlight
        // through the helper. They do not call setSelectedYear, so selectedYear and the listeners
        // are left as they were.
        requireView().findViewById<ImageView>(R.id.iv_last_year).setOnClickListener {
            if (currentIndex > 0) {
                yearHelper?.let {
                    currentIndex--
                    it.handlePageSelected(currentIndex)
                }
            }
        }
        requireView().findViewById<ImageView>(R.id.iv_next_year).setOnClickListener {
            if (currentIndex < datas.size - 1) {
                yearHelper?.let {
                    currentIndex++
                    it.handlePageSelected(currentIndex)
                }
            }
        }
    }

    private fun initExtraIndicator() {
        val commonNavigator = CommonNavigator(context)
        extraHelper = FragmentContainerHelper(requireView().findViewById(R.id.mi_extra))
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return extraLabels.size
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                // Title views are built with sizes 15f and 19f and the same colors as the year
                // bar.
                return TextSizeTransitionPagerTitleView(context, 15f, 19f).apply {
                    normalColor = 0xffbcd2ff.toInt()
                    selectedColor = 0xff3686ff.toInt()
                    text = extraLabels[index]
                    setOnClickListener {
                        extraHelper?.handlePageSelected(index)
                        // A click moves the highlight, then stores the position as selectedIndex
                        // and reports.
                        setSelectedIndex(index)
                    }
                }
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                return ProgressIndicator(context).apply {
                    lineColor = 0xffff8d2c.toInt()
                }
            }
        }
        requireView().findViewById<MagicIndicator>(R.id.mi_extra).navigator = commonNavigator
    }

    /**
     * Switching the type does not keep the old sub-period. It picks the one that holds the month
     * of currentCalendar: in May, month 4, that gives month 4, quarter 4 / 3 = 1 and half 4 / 6 =
     * 0.
     */
    private fun onFilterTitleChanged(type: TimeType) {
        timeType = type
        selectedIndex = when (timeType) {
            TimeType.MONTH -> currentCalendar.get(Calendar.MONTH)
            TimeType.QUARTER -> currentCalendar.get(Calendar.MONTH) / 3
            TimeType.HALF_YEAR -> currentCalendar.get(Calendar.MONTH) / 6
            TimeType.YEAR -> 0
        }
        // The bar must be rebuilt before notifying, so the bar and the reported period agree.
        updateExtraFilter(type)
        notifyTimeChanged()
    }

    /**
     * For each shown type, this fills extraLabels, sets the heading, redraws the navigator and
     * then highlights selectedIndex. selectedIndex must therefore already fit the new type.
     */
    private fun updateExtraFilter(type: TimeType) {
        when (type) {
            TimeType.MONTH -> {
                requireView().findViewById<LinearLayout>(R.id.ll_extra_filter_container)
                    .visibility = View.VISIBLE
                extraLabels.clear()
                for (i in 1..12) {
                    extraLabels.add(i.toString())
                }
                requireView().findViewById<TextView>(R.id.tv_extra_title).text = "选择月份"
                (requireView().findViewById<MagicIndicator>(R.id.mi_extra).navigator as? CommonNavigator)?.apply {
                    // Twelve month titles scroll instead of sharing the width. The shorter lists
                    // below use adjust mode to spread evenly.
                    isAdjustMode = false
                    notifyDataSetChanged()
                }
                extraHelper?.handlePageSelected(selectedIndex)
            }
            TimeType.QUARTER -> {
                requireView().findViewById<LinearLayout>(R.id.ll_extra_filter_container)
                    .visibility = View.VISIBLE
                extraLabels.clear()
                for (i in 1..4) {
                    extraLabels.add("$i" + "季度")
                }
                requireView().findViewById<TextView>(R.id.tv_extra_title).text = "选择季度"
                (requireView().findViewById<MagicIndicator>(R.id.mi_extra).navigator as? CommonNavigator)?.apply {
                    isAdjustMode = true
                    notifyDataSetChanged()
                }
                extraHelper?.handlePageSelected(selectedIndex)
            }
            TimeType.HALF_YEAR -> {
                requireView().findViewById<LinearLayout>(R.id.ll_extra_filter_container)
                    .visibility = View.VISIBLE
                extraLabels.clear()
                // Position 0 is the first half and 1 the second, matching parseSelectedIndex and
                // formatSelectedLabel.
                extraLabels.add("上半年")
                extraLabels.add("下半年")
                requireView().findViewById<TextView>(R.id.tv_extra_title).text = "选择半年度"
                (requireView().findViewById<MagicIndicator>(R.id.mi_extra).navigator as? CommonNavigator)?.apply {
                    isAdjustMode = true
                    notifyDataSetChanged()
                }
                extraHelper?.handlePageSelected(selectedIndex)
            }
            // A whole year has no sub-period, so the bar is hidden and extraLabels keeps its
            // previous content.
            TimeType.YEAR -> {
                requireView().findViewById<LinearLayout>(R.id.ll_extra_filter_container)
                    .visibility = View.GONE
            }
        }
    }

    /**
     * Moves calculateCalendar to the first instant of month start, then to the last instant of
     * month end, in the year that computeRange has already set. Months are zero-based: start 3 and
     * end 5 run from April 1 at 00:00:00.000 to June 30 at 23:59:59.999. The start Date is read
     * before the calendar moves on, because both reads use the same calendar.
     */
    private fun rangeOfMonths(start: Int, end: Int): Pair<Date, Date> {
        calculateCalendar.set(Calendar.MONTH, start)
        calculateCalendar.set(
            Calendar.DAY_OF_MONTH,
            calculateCalendar.getActualMinimum(Calendar.DAY_OF_MONTH)
        )
        setToDayStart(calculateCalendar)
        val start = calculateCalendar.time
        calculateCalendar.set(Calendar.MONTH, end)
        calculateCalendar.set(
            Calendar.DAY_OF_MONTH,
            calculateCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        )
        setToDayEnd(calculateCalendar)
        val end = calculateCalendar.time
        return start to end
    }

    // First and last instant of the period at [index] within the selected year.
    private fun computeRange(type: TimeType, index: Int): Pair<Date, Date> {
        // The year must be set here, because rangeOfMonths sets only the month, day and time.
        // Quarter index 2 covers months 6 to 8, and half index 1 covers months 6 to 11.
        calculateCalendar.set(Calendar.YEAR, selectedYear)
        return when (type) {
            TimeType.MONTH -> rangeOfMonths(index, index)
            TimeType.QUARTER -> rangeOfMonths(index * 3, index * 3 + 2)
            TimeType.HALF_YEAR -> rangeOfMonths(index * 6, index * 6 + 5)
            TimeType.YEAR -> rangeOfMonths(0, 11)
        }
    }

    /**
     * Turns detailTime into a zero-based position: "3" for a month gives 2, and "2" for a quarter
     * gives 1. For halves, only the first character of the first-half label gives 0, and any other
     * string gives 1. A non-numeric month or quarter string throws NumberFormatException.
     */
    private fun parseSelectedIndex(type: TimeType, indexString: String): Int {
        return when (type) {
            TimeType.MONTH -> indexString.toInt() - 1
            TimeType.QUARTER -> indexString.toInt() - 1
            TimeType.HALF_YEAR -> if ("上" == indexString) 0 else 1
            TimeType.YEAR -> 0
        }
    }

    /**
     * Round-trips with parseSelectedIndex: index 2 gives "3" for months and quarters, and a whole
     * year gives an empty label.
     */
    private fun formatSelectedLabel(type: TimeType): String {
        return when (type) {
            TimeType.MONTH -> (selectedIndex + 1).toString()
            TimeType.QUARTER -> (selectedIndex + 1).toString()
            TimeType.HALF_YEAR -> if (0 == selectedIndex) "上" else "下"
            TimeType.YEAR -> ""
        }
    }

    /**
     * Sets the time fields to their minimums, 00:00:00.000, and leaves the date unchanged.
     */
    private fun setToDayStart(calendar: Calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY))
        calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE))
        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND))
        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND))
    }

    /**
     * Sets the time fields to their maximums, 23:59:59.999, the last millisecond of the day.
     */
    private fun setToDayEnd(calendar: Calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY))
        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE))
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND))
        calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND))
    }

    private fun setSelectedIndex(index: Int) {
        selectedIndex = index
        notifyTimeChanged()
    }

    private fun setSelectedYear(year: Int) {
        selectedYear = year
        notifyTimeChanged()
    }

    /**
     * The two overloads differ only in the lambda parameter types, which pick the slot. This one
     * receives the range start and end.
     */
    fun setOnTimeChangeListener(listener: (Date, Date) -> Unit) {
        dateRangeListener = listener
    }

    /**
     * This one receives the year as text, the period type and the sub-period label.
     */
    fun setOnTimeChangeListener(listener: (String, TimeType, String) -> Unit) {
        dateLabelListener = listener
    }

    /**
     * Each listener is optional. The range, and with it the change to calculateCalendar, is
     * computed only when a range listener is set.
     */
    private fun notifyTimeChanged() {
        dateRangeListener?.let {
            computeRange(timeType, selectedIndex).run {
                it(this.first, this.second)
            }
        }
        dateLabelListener?.let {
            it(selectedYear.toString(), timeType, formatSelectedLabel(timeType))
        }
    }
}

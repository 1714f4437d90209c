/*
 * Shows a month calendar as a seven-column grid inside a view flipper, one grid per month, each
 * built from an offset counted in months. Arrow buttons and horizontal flings both go through
 * showNextMonth or showPreviousMonth, which build the neighbouring month's grid, animate to it and
 * remove the old one, so the flipper holds a single grid between moves. The adapter field always
 * points at the newest grid's adapter, and the title, date clicks, schedule refreshes and
 * month-change callbacks all read it.
 */
package com.landanor.linkservice.ui.common

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.GridView

import com.landanor.linkservice.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.Pair

import kotlinx.android.synthetic.main.fragment_calendar.*

class CalendarFragment : Fragment() {
    private var adapter: CalendarAdapter? = null
    // Offset handed to each new CalendarAdapter; it starts at 0 and moves by one per month change,
    // so it goes negative when paging backward.
    private var monthOffset: Int = 0
    private var dateSelectListener: ((Date?) -> Unit)? = null
    private var monthChangedListener: ((Date?) -> Unit)? = null
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy.MM", Locale.getDefault())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_calendar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The first grid must be built before updateYearMonthText, which dereferences the adapter
        // field that createGridView sets.
        flipper.addView(createGridView(context!!, monthOffset), 0)
        iv_last_month.setOnClickListener { showPreviousMonth() }
        iv_next_month.setOnClickListener { showNextMonth() }
        iv_calendar_back.setOnClickListener { activity?.onBackPressed() }
        updateYearMonthText()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // statusBarColor only exists from Lollipop on, so older devices keep their bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity?.window?.statusBarColor =
                ContextCompat.getColor(context!!, R.color.calendar_fragment_start_color)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun updateYearMonthText() {
        tv_year_month.text = dateFormat.format(adapter!!.getDate())
    }

    private fun showNextMonth() {
        val context = context!!
        flipper.run {
            // Changed before the grid is built so the new adapter gets the neighbouring month's
            // offset and becomes the adapter field.
            monthOffset++
            addView(createGridView(context, monthOffset))
            updateYearMonthText()
            inAnimation = AnimationUtils.loadAnimation(context, R.anim.push_left_in)
            outAnimation = AnimationUtils.loadAnimation(context, R.anim.push_left_out)
            // With two children, showNext moves to the grid just added at index 1; removeViewAt(0)
            // then drops the old month so one grid remains.
            showNext()
            removeViewAt(0)
            adapter?.getDate()?.let { monthChangedListener?.invoke(it) }
        }
    }

    private fun showPreviousMonth() {
        val context = context!!
        flipper.run {
            monthOffset--
            addView(createGridView(context, monthOffset))
            updateYearMonthText()
            inAnimation = AnimationUtils.loadAnimation(context, R.anim.push_right_in)
            outAnimation = AnimationUtils.loadAnimation(context, R.anim.push_right_out)
            // The new grid was appended at index 1, and showPrevious from index 0 wraps round to
            // it, so the same removeViewAt(0) cleanup applies.
            showPrevious()
            removeViewAt(0)
            adapter?.getDate()?.let { monthChangedListener?.invoke(it) }
        }
    }

    // Each grid gets its own gesture detector so swipes on it page months.
    private fun createGridView(context: Context, offset: Int): GridView {
        val listener = FlingListener()
        val detector = GestureDetector(context, listener)

        return GridView(context).apply {
            numColumns = 7
            gravity = Gravity.CENTER
            selector = ColorDrawable(Color.TRANSPARENT)
            verticalSpacing = 0
            horizontalSpacing = 0
            setOnTouchListener(GestureTouchListener(detector))
            adapter = CalendarAdapter(context, offset).also {
                this@CalendarFragment.adapter = it
            }
            onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The date-select callback fires only when notifyClickDate returns true for
                    // the tapped cell.
                    if (this@CalendarFragment.adapter!!.notifyClickDate(position)) {
                        dateSelectListener?.invoke(this@CalendarFragment.adapter!!.getClickDate())
                    }
                }
            }
        }
    }

    private inner class FlingListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(
            e1: MotionEvent,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            // Horizontal travel beyond 120 pixels: a fling from x=400 to x=250 gives 150, so the
            // next month; from 250 to 400 gives -150, so the previous month; smaller moves are not
            // consumed.
            return if (e1.x - e2.x > 120) {
                showNextMonth()
                true
            } else if (e1.x - e2.x < -120) {
                showPreviousMonth()
                true
            } else false
        }
    }

    // Schedules reach only the adapter of the month now shown and are not passed to grids built by
    // later month changes.
    fun refreshSchedulers(schedules: List<Pair<Date, Boolean>>) {
        adapter?.notifySchedules(schedules)
    }

    fun setOnDateSelectListener(listener: (Date?) -> Unit) {
        dateSelectListener = listener
    }

    fun setOnMonthChangedListener(listener: (Date?) -> Unit) {
        monthChangedListener = listener
    }

    companion object {
        fun newInstance(): CalendarFragment {
            return CalendarFragment()
        }
    }
}

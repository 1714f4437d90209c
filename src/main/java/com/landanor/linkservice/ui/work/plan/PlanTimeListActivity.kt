/*
 * Lets the user pick a reminder offset for a work plan and returns it to the caller as an activity
 * result. The list shows the label strings. A tapped row's position selects both its label and the
 * matching millisecond offset, so the two companion lists must stay the same length and in the
 * same order. A separate view returns a "none" choice with interval -1. Callers open the screen
 * with startForResult and read the reply with parseNoteTime and parseNoteTimeInterval.
 */
package com.landanor.linkservice.ui.work.plan

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.landanor.linkservice.R
import com.landanor.linkservice.ui.base.AbstractRecyclerViewAdapter
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.view.TitleBar

class PlanTimeListActivity : KtBaseActivity() {

    companion object {
        /**
         * Display labels, index-aligned with timeIntervals; the adapter is filled from this list,
         * so a row's position is also its index into both lists.
         */
        private val timeNames = listOf("计划开始时",
                "5分钟前", "15分钟前", "30分钟前", "1小时前", "2小时前",
                "1天前", "2天前", "一周前")

        /**
         * Offsets in milliseconds, in ascending order, from 0 up to seven days (1000*60*60*24*7 =
         * 604800000).
         */
        private val timeIntervals = listOf(0L,
                1000L * 60 * 5, 1000L * 60 * 15, 1000L *60 * 30,
                1000L * 60 * 60, 1000L * 60 * 60 * 2,
                1000L * 60 * 60 * 24, 1000L * 60 * 60 * 24 * 2,
                1000L * 60 * 60 * 24 * 7)

        /**
         * Maps an offset back to a label by taking the first entry at least as large as the input,
         * so values round up to the next listed offset: 600000 (10 minutes) stops at index 2, the
         * 15-minute entry. Anything above the largest entry finds no match and keeps index 0.
         */
        fun getTimeNameByTimeInterval(interval: Long): String {
            var index = 0
            for ((i, aLong) in timeIntervals.withIndex()) {
                if (aLong >= interval) {
                    index = i
                    break
                }
            }
            return timeNames[index]
        }

        fun parseNoteTime(data: Intent?): CharSequence? {
            return data?.getStringExtra("EXTRAS_PLAN_NOTE_TIME")
        }

        /**
         * Returns null only when the intent itself is null; an intent without the extra yields the
         * default 0.
         */
        fun parseNoteTimeInterval(data: Intent?): Long? {
            return data?.getLongExtra("EXTRAS_PLAN_NOTE_TIME_INTERVAL", 0)
        }

        fun startForResult(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, PlanTimeListActivity::class.java)
            activity.startActivityForResult(intent, requestCode)
        }

        fun startForResult(fragment: Fragment, requestCode: Int) {
            val intent = Intent(fragment.context, PlanTimeListActivity::class.java)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    private inner class TimeAdapter : AbstractRecyclerViewAdapter<String, TimeAdapter.TimeViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_work_plan_note_time, parent, false)
            return TimeViewHolder(view)
        }

        private inner class TimeViewHolder(itemView: View) : AbstractRecyclerViewHolder<String>(itemView) {

            init {
                itemView.setOnClickListener {
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    val intent = Intent()
                    // adapterPosition indexes timeIntervals directly, which works because the
                    // adapter was refreshed with timeNames in the same order.
                    intent.putExtra("EXTRAS_PLAN_NOTE_TIME", getItem(adapterPosition))
                    intent.putExtra("EXTRAS_PLAN_NOTE_TIME_INTERVAL", timeIntervals[adapterPosition])
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }

            fun setName(name: String) {
                itemView.findViewById<TextView>(R.id.tv_name).text = name
            }

            override fun bindData(item: String) {
                setName(item)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_time_list)
        findViewById<TitleBar>(R.id.title_bar).setTitle("提醒")

        findViewById<TextView>(R.id.tv_none_note_time).setOnClickListener {
            val intent = Intent()
            intent.putExtra("EXTRAS_PLAN_NOTE_TIME", "无")
            // -1 is not among timeIntervals and marks that no reminder was chosen.
            intent.putExtra("EXTRAS_PLAN_NOTE_TIME_INTERVAL", -1L)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        findViewById<RecyclerView>(R.id.rv_plan_note_times).layoutManager = LinearLayoutManager(this)
        val adapter = TimeAdapter()
        findViewById<RecyclerView>(R.id.rv_plan_note_times).adapter = adapter
        adapter.refresh(timeNames)
    }
}

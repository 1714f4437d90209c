/*
 * Shows one work plan for viewing or editing, or a blank form for creating one, and keeps a device
 * calendar event in step with it. When no plan arrives in the intent the screen opens in edit
 * mode; otherwise the title-bar button first unlocks editing, then saves. Saving checks the form,
 * fills the shared requestParams map, and sends an insert or an update depending on whether a plan
 * exists. On success it adds a calendar event with a reminder, or replaces the one found by the
 * old title, and closes. The reminder offset comes back from PlanTimeListActivity through
 * onActivityResult.
 */
package com.landanor.linkservice.ui.work.plan

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import com.bigkoo.pickerview.TimePickerView
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.work.WorkPlan
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.utils.Utils
import com.landanor.linkservice.view.SureOrCancelDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_add_work_plan.*

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * @desc 添加工作计划
 */

class WorkPlanDetailActivity : KtBaseActivity() {

    /**
     * The plan passed in by start; null means a new plan, and it also chooses update over insert
     * and decides which calendar event deleteCalendarEvent matches.
     */
    private var plan: WorkPlan? = null
    /**
     * Optional preset time; when present it overrides the plan's time in initViews.
     */
    private var searchDate: Date? = null
    //是否处于可编辑状态
    private var canEdit = false

    /**
     * One pattern serves the shown time, the parse in addToCalendar and the planTime and
     * remindTime request values, so all three must stay in the same format.
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    /**
     * Filled by validateInput and kept across save attempts, so reminder keys are removed in
     * onActivityResult when the reminder is cleared.
     */
    private val requestParams = mutableMapOf<String, Any>()

    /**
     * Defaults to now, so a new plan with no picked time fails the past-time check in
     * validateInput.
     */
    private var planDate: Date = Date()

    /**
     * Reminder offset before the plan time in milliseconds; -1 means no reminder.
     */
    private var remindInterval = -1L

    /**
     * The same listener serves both modes: the first tap unlocks editing, and the next one saves.
     */
    private val menuClickListener: (View) -> Unit = {
        if (canEdit) savePlan() else enableEditing()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_work_plan)
        // Both extras may be absent; start puts them in even when null.
        plan = intent.getParcelableExtra("plan")
        searchDate = intent.getSerializableExtra("searchDate") as Date?
        //计划为空则是新增操作
        canEdit = plan == null
        setupTitleBar()
        initViews()
    }

    private fun setupTitleBar() {
        title_bar.setTitle(R.string.work_plan)
        val rightText = if (!canEdit) "修改" else "保存"
        // The label must match canEdit, because menuClickListener reads canEdit and not the label.
        title_bar.setMenuWithText(rightText, menuClickListener)
    }

    private fun updatePlanTime(date: Date) {
        planDate = date
        this.tv_plan_time.text = timeFormat.format(planDate)
    }

    private fun enableEditing() {
        canEdit = true
        //更新编辑状态
        title_bar.setMenuWithText("保存", menuClickListener)
        updateEditState()
    }

    private fun updateEditState() {
        this.tv_plan_theme.isEnabled = canEdit
        this.tv_plan_mark.isEnabled = canEdit
        // Delete is offered only while viewing, never while editing.
        this.tv_delete.visibility = if (canEdit) View.GONE else View.VISIBLE
        this.tv_plan_time.setCompoundDrawablesWithIntrinsicBounds(
            0, 0,
            if (canEdit) R.drawable.rightarrow else 0, 0
        )

        this.tv_plan_note.setCompoundDrawablesWithIntrinsicBounds(
            0, 0,
            if (!canEdit) 0 else R.drawable.rightarrow, 0
        )
    }

    private fun initViews() {
        // Picked times not later than now are refused with a toast and leave the shown time
        // unchanged.
        val pickerView = TimePickerView.Builder(this,
            { date, _ ->
                if (date.time > System.currentTimeMillis()) {
                    updatePlanTime(date)
                } else {
                    Toast.makeText(this, "计划时间不能晚于当前时间", Toast.LENGTH_SHORT).show()
                }
            })
            .setContentSize(16)
            .setType(booleanArrayOf(true, true, true, true, true, false)).build()
        findViewById<LinearLayout>(R.id.ll_plan_time).setOnClickListener {
            if (canEdit) {
                Utils.hideSoftInput(this)
                // Hiding the keyboard first keeps it from covering the picker.
                pickerView.show()
            }

        }
        findViewById<LinearLayout>(R.id.ll_plan_note).setOnClickListener {
            if (canEdit) {
                // Request code 100 is the one onActivityResult handles.
                PlanTimeListActivity.startForResult(this, 100)
            }
        }


        tv_delete.setOnClickListener {
            val dialog = SureOrCancelDialog.newInstance("确定删除工作计划？")
            dialog.setOnSureClickListener {
                deletePlan()
                // The calendar event is removed right away, without waiting for the server delete
                // to finish.
                deleteCalendarEvent()
            }
            dialog.show(supportFragmentManager, "DeletePlanDialog")
        }

        // Run once here, since later changes only happen through enableEditing.
        updateEditState()
        if (plan != null) {
            this.tv_plan_time.text = timeFormat.format(plan!!.planTime)
            this.tv_plan_theme.setText(plan!!.planTitle)
            if (plan!!.hasRemindTime()) {
                // The stored offset is rebuilt from the two timestamps; a 10:00 plan with a 09:45
                // reminder gives 900000 ms, shown by its interval name.
                val interval = plan!!.planTime - plan!!.remindTime
                this.tv_plan_note.text = PlanTimeListActivity.getTimeNameByTimeInterval(interval)
                remindInterval = interval
            } else {
                this.tv_plan_note.text = "无"
            }
            this.tv_plan_mark.setText(plan!!.planContent)
            // planDate must follow the plan, as validateInput checks it and builds remindTime from
            // it.
            planDate = Date(plan!!.planTime)
        }
        searchDate?.let {
            this.updatePlanTime(it)
        }
    }

    private fun savePlan() {
        if (!validateInput()) {
            return
        }
        val saveRequest =
            plan?.let {
                // Adding workPlanId is what turns the same map into an update request.
                requestParams["workPlanId"] = it.workPlanId
                AppClient.apiStore.updateWorkPlan(requestParams)
            } ?: AppClient.apiStore.insertWorkPlan(requestParams)

        saveRequest.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<Any>(this) {
                override fun onResult(model: Any?) {
                    // plan still tells which kind of save ran, so an update replaces the calendar
                    // event and an insert adds one.
                    if (plan != null) {
                        replaceCalendarEvent()
                    } else {
                        addToCalendar()
                    }
                    Toast.makeText(this@WorkPlanDetailActivity, "成功", Toast.LENGTH_SHORT).show()
                    finish()
                }
            })
    }

    @SuppressLint("MissingPermission")
    private fun addToCalendar() {
        // The event goes into the first calendar the provider returns.
        val cursor =
            contentResolver.query(Calendars.CONTENT_URI, arrayOf(Calendars._ID), null, null, null)
        try {
            cursor.moveToFirst()
            val calId = cursor.getLong(0)
            // The time is read back from the displayed text, so it depends on timeFormat matching
            // what updatePlanTime wrote.
            val date = timeFormat.parse(tv_plan_time.text.toString())
            val startMillis: Long = date.time
            // Start and end are equal, so the event has no length.
            val endMillis: Long = startMillis
            val timeZone = TimeZone.getDefault()
            val values = ContentValues().apply {
                put(Events.CALENDAR_ID, calId)
                put(Events.DTSTART, startMillis)
                put(Events.DTEND, endMillis)
                put(Events.EVENT_TIMEZONE, timeZone.id)
                put(Events.TITLE, tv_plan_theme.text.toString())
                put(Events.DESCRIPTION, tv_plan_mark.text.toString())
                put(Events.HAS_ALARM, if (remindInterval >= 0) 1 else 0)
            }
            //插入日程事件，并返回uri
            val uri = contentResolver.insert(Events.CONTENT_URI, values)
            // The new event's ID is the last segment of the returned URI and links the reminder to
            // it.
            val eventID = uri!!.lastPathSegment.toLong()
            //插入提醒
            values.clear()
            // Milliseconds become whole minutes; 1800000 ms gives 30.
            values.put(Reminders.MINUTES, remindInterval / 1000 / 60)
            values.put(Reminders.EVENT_ID, eventID)
            values.put(Reminders.METHOD, Reminders.METHOD_ALERT)
            if (remindInterval >= 0) contentResolver.insert(Reminders.CONTENT_URI, values)
        } catch (e: Exception) {
            // Any provider or parse failure is only logged, so a save still reports success.
            e.printStackTrace()
        } finally {
            cursor.close()
        }
    }

    private fun replaceCalendarEvent() {
        // A new event is added only when an old one was found and deleted.
        deleteCalendarEvent().takeIf {
            it
        }?.run {
            addToCalendar()
        }
    }

    @SuppressLint("MissingPermission")
    private fun deleteCalendarEvent(): Boolean {
        val cursor =
            contentResolver.query(Events.CONTENT_URI, null, null, null, null)
        if (cursor == null) {
            return false
        }
        try {
            //按计划标题匹配日历事件
            val title = plan?.planTitle
            if (title != null && cursor.count > 0) {
                cursor.moveToFirst()
                do {
                    val eventTitle =
                        cursor.getString(cursor.getColumnIndex(Events.TITLE))
                    if (title.isNotEmpty() && title == eventTitle) {
                        val eventId =
                            cursor.getInt(cursor.getColumnIndex(Events._ID))
                        val uri =
                            ContentUris.withAppendedId(Events.CONTENT_URI, eventId.toLong())
                        val rows = contentResolver.delete(uri, null, null)
                        // Only the first matching event is deleted; later ones with the same title
                        // stay.
                        return rows != -1
                    }
                } while (cursor.moveToNext())
            }
        } finally {
            cursor.close()
        }
        // Reached when no title, no rows or no match exists.
        return false
    }


    private fun validateInput(): Boolean {
        val planTime = tv_plan_time.text.toString()
        val theme = tv_plan_theme.text.toString()

        // The checks run in order and the first failure gives its message; the else branch passes
        // with an empty message.
        val contentPair =
            when {
                planTime.isEmpty() -> "请选择计划时间" to false
                theme.isEmpty() -> "请输入主题" to false
                planDate.time < System.currentTimeMillis() -> "计划时间不能晚于当前时间" to false
                else -> "" to true
            }
        if (contentPair.second) {

            // Request values are set only when the basic checks pass.
            requestParams["planTime"] = planTime
            requestParams["planTitle"] = theme
            requestParams["planContent"] = tv_plan_mark.text.toString()
            //remind time入参 -1代表不需要提醒
            if (remindInterval >= 0) {
                // The reminder may not fall before now: a plan 20 minutes away with a 30-minute
                // reminder is refused.
                if (planDate.time - System.currentTimeMillis() < remindInterval) {
                    Toast.makeText(this, "提醒时间不能超过当前时间", Toast.LENGTH_SHORT).show()
                    return false
                } else {
                    requestParams["remind"] = theme
                    // The reminder time is the plan time minus the offset, such as 09:45 for a
                    // 10:00 plan and 15 minutes.
                    requestParams["remindTime"] =
                        timeFormat.format(planDate.time - remindInterval)
                }
            }
        } else {
            Toast.makeText(
                this,
                contentPair.first,
                Toast.LENGTH_SHORT
            ).show()
        }
        return contentPair.second
    }

    private fun deletePlan() {
        // Does nothing for a new plan, which has nothing on the server to delete.
        plan?.let {
            AppClient.apiStore.deleteWorkPlan(it.workPlanId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any>(this) {
                    override fun onResult(model: Any?) {
                        Toast.makeText(this@WorkPlanDetailActivity, "成功", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                })
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                100 -> {
                    tv_plan_note.text = PlanTimeListActivity.parseNoteTime(data)
                    // A missing interval becomes -1, meaning no reminder.
                    remindInterval =
                        PlanTimeListActivity.parseNoteTimeInterval(data)?.let {
                            it
                        } ?: -1L
                    if (remindInterval == -1L) {
                        // Clears reminder values left in the map by an earlier save attempt.
                        requestParams.remove("remind")
                        requestParams.remove("remindTime")
                    }
                }
                else -> Unit
            }
        }
    }

    companion object {
        fun start(context: Context, plan: WorkPlan? = null, searchDate: Date? = null) {
            context.startActivity(
                Intent(context, WorkPlanDetailActivity::class.java)
                    .putExtra("plan", plan as Parcelable?)
                    .putExtra("searchDate", searchDate as Serializable?)
            )
        }
    }
}

/*
 * Shows attendance statistics as a summary strip and a per-person list, both filled from one API
 * call driven by the shared queryParams map and the date held in internalCalendar. Each control
 * (the department panel through the activity-scoped ViewModel, the date picker, the month arrows,
 * the day/week/month buttons) changes queryParams or internalCalendar and then calls
 * loadStatistics, which stamps the date into the map and reloads. In the response, the entry with
 * userId 0 fills the summary and the rest go to the adapter. Tapping a nonzero count in a row
 * opens the detail screen with the date and cycle type read back from queryParams, which onCreate
 * fills before any row can exist.
 */
package com.landanor.linkservice.ui.attendance

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import android.widget.CheckedTextView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bigkoo.pickerview.TimePickerView
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.AttendanceDepartment
import com.landanor.linkservice.pojo.AttendanceSummary
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.ui.base.AbstractRecyclerViewAdapter
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.utils.addDefaultDecoration
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class AttendanceStatisticsActivity : KtBaseActivity() {

  companion object {

    /**
     * Launches the screen with an intent that carries no extras.
     */
    fun start(context: Context, user: User?) {
      val starter = Intent(context, AttendanceStatisticsActivity::class.java)
      context.startActivity(starter)
    }

  }
  // 时间选择器
  private var timePicker: TimePickerView? = null
  /**
   * Created in initRecyclerView, so refreshList does nothing before that runs.
   */
  private var adapter: StatisticsAdapter? = null

  /**
   * The date being queried; starts at the current time and is changed only by the picker and the
   * month arrows.
   */
  private val internalCalendar = Calendar.getInstance()
  /**
   * Used only for the visible title text; the request uses its own yyyy-MM-dd format in
   * loadStatistics.
   */
  private val dateFormat = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())

  /**
   * Request parameters: cycleType, statisticsTime, and after a department choice exactly one of
   * userId or departmentId; before any choice neither of the last two is present.
   */
  private val queryParams: MutableMap<String, Any> = mutableMapOf()

  /**
   * Incremented on every load; only the response of the most recent load is shown.
   */
  private var latestRequest = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The layout must be set first, because every init step below looks views up with
    // findViewById.
    setContentView(R.layout.activity_attendance_statistics)

    // 监听部门选择
    observeDepartment()

    // 初始化时间选择器
    initTimePicker()

    // 初始化监听器
    initListeners()

    // 概览区域动画
    startSummaryAnimation()

    // 初始化 Adapter
    initRecyclerView()

    // 初始化部门列表
    initDepartmentFragment()

    // DAY matches the day button that initListeners marks as checked.
    queryParams["cycleType"] = "DAY"
    loadStatistics()
  }

  private fun observeDepartment(){
    // The ViewModel is obtained with this activity as owner, so anything else that gets
    // AttendanceStatisticsViewModel from the same activity shares this department LiveData.
    ViewModelProviders.of(this).get(AttendanceStatisticsViewModel::class.java).department.observe(this, Observer<AttendanceDepartment> {
      if (it == null) return@Observer
      // An entry that is neither a department nor isDump is treated as a person; the opposite key
      // is removed each time so userId and departmentId never both remain, e.g. picking a
      // department after a person drops userId.
      val key = if (!it.isDepartment() && !it.isDump()) {
        queryParams.remove("departmentId")
        "userId"
      } else {
        queryParams.remove("userId")
        "departmentId"
      }
      queryParams[key] = it.objectId

      val view = findViewById<CheckedTextView>(R.id.ctv_choose_department)
      view.text = it.objectName
      // Flips the panel's checked state, hiding it if it was showing, before reloading with the
      // new filter.
      toggleDepartmentPanel()
      loadStatistics()
    })
  }

  // 处理单选事件
  private fun selectDateInterval(view: View?) {
    // Only updates the checked marks; cycleType is set by the callers. A view that matches none of
    // the three leaves all marks unchanged.
    val day = findViewById<CheckedTextView>(R.id.ctv_title_date_interval_day)
    val week = findViewById<CheckedTextView>(R.id.ctv_title_date_interval_week)
    val month = findViewById<CheckedTextView>(R.id.ctv_title_date_interval_month)
    when {
      view == day -> {
        day.isChecked = true
        week.isChecked = false
        month.isChecked = false
      }
      view == week -> {
        day.isChecked = false
        week.isChecked = true
        month.isChecked = false
      }
      view == month -> {
        day.isChecked = false
        week.isChecked = false
        month.isChecked = true
      }
    }
  }

  /**
   * Fills the five summary counters from the response entry whose userId is 0.
   */
  @SuppressLint("SetTextI18n")
  private fun showSummary(summary: AttendanceSummary) {
    // 统计概览
    // late
    findViewById<TextView>(R.id.tv_attendance_statistics_summary_late).text = "迟到 ${summary.lateOn}次"
    // leave early
    findViewById<TextView>(R.id.tv_attendance_statistics_summary_leave_early).text = "早退 ${summary.earlyOff}次"
    // leave
    findViewById<TextView>(R.id.tv_attendance_statistics_summary_leave).text = "请假 ${summary.leave}次"
    // not sign
    findViewById<TextView>(R.id.tv_attendance_statistics_summary_unattend).text = "未考勤 ${summary.nosignNum}次"
    // field service
    findViewById<TextView>(R.id.tv_attendance_statistics_summary_field_service).text = "外勤 ${summary.fieldworkNum}次"
  }

  /**
   * Replaces the list rows; the adapter is null only before initRecyclerView runs.
   */
  private fun refreshList(list: List<AttendanceSummary>) {
    adapter?.refresh(list)
  }

  // 时间选择器
  private fun initTimePicker() {
    // A picked date replaces the whole calendar time, then the title and the query are refreshed.
    timePicker = TimePickerView.Builder(this,
        TimePickerView.OnTimeSelectListener { date, _ ->
          internalCalendar.time = date
          val textView = findViewById<TextView>(R.id.tv_title_search_date)
          textView.text = dateFormat.format(internalCalendar.time)
          loadStatistics()
        })
        .setType(booleanArrayOf(true, true, true, false, false, false))
        .build()
  }

  /**
   * Clicks on back, department, date, month arrows and the three cycle buttons, plus the initial
   * title text and day mode.
   */
  private fun initListeners() {

    // 返回按钮
    findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackPressed() }

    // 部门选择按钮
    findViewById<CheckedTextView>(R.id.ctv_choose_department).setOnClickListener {
      toggleDepartmentPanel()
    }

    // 时间选择
    findViewById<TextView>(R.id.tv_title_search_date).setOnClickListener { showTimePicker() }

    // 上个月
    findViewById<ImageView>(R.id.iv_title_last_month).setOnClickListener { showPreviousMonth() }

    // 下个月
    findViewById<ImageView>(R.id.iv_title_next_month).setOnClickListener { showNextMonth() }

    // 日维度按钮
    findViewById<CheckedTextView>(R.id.ctv_title_date_interval_day).setOnClickListener {
      // Each cycle button checks itself, sets cycleType and reloads; the selected date is kept.
      selectDateInterval(it)
      queryParams["cycleType"] = "DAY"
      loadStatistics()
    }
    // 周维度按钮
    findViewById<CheckedTextView>(R.id.ctv_title_date_interval_week).setOnClickListener {
      selectDateInterval(it)
      queryParams["cycleType"] = "WEEK"
      loadStatistics()
    }
    // 月维度按钮
    findViewById<CheckedTextView>(R.id.ctv_title_date_interval_month).setOnClickListener {
      selectDateInterval(it)
      queryParams["cycleType"] = "MONTH"
      loadStatistics()
    }

    // 初始化时间选择
    val timeView = findViewById<TextView>(R.id.tv_title_search_date)
    // The title starts at today's date, matching internalCalendar's initial value.
    timeView.text = dateFormat.format(internalCalendar.time)
    // 初始化模式
    selectDateInterval( findViewById<CheckedTextView>(R.id.ctv_title_date_interval_day))
  }

  /**
   * The button's checked state is the only record of whether the panel is open; visibility is
   * derived from it on every toggle.
   */
  private fun toggleDepartmentPanel() {
    val departmentContainer = findViewById<CheckedTextView>(R.id.ctv_choose_department)
    departmentContainer.isChecked = !departmentContainer.isChecked
    val departmentList = findViewById<FrameLayout>(R.id.ll_choose_department_container)
    departmentList.visibility = if (departmentContainer.isChecked) View.VISIBLE else View.GONE
  }

  /**
   * Does nothing if the picker has not been built.
   */
  private fun showTimePicker() {
    timePicker?.run {
      show()
    }
  }

  // 前一个月
  private fun showPreviousMonth() {
    // Calendar clamps the day when the month changes, e.g. stepping from the 31st into a 30-day
    // month gives the 30th, and the next line then resets it to the 1st; month steps therefore
    // always land on the 1st.
    internalCalendar.add(Calendar.MONTH, -1)
    internalCalendar.set(Calendar.DAY_OF_MONTH, 1)
    val textView = findViewById<TextView>(R.id.tv_title_search_date)
    textView.text = dateFormat.format(internalCalendar.time)
    loadStatistics()
  }

  // 下一个月
  private fun showNextMonth() {
    // Same clamping as the previous month: stepping forward from the 31st into a 30-day month
    // gives the 30th, then the 1st.
    internalCalendar.add(Calendar.MONTH, 1)
    internalCalendar.set(Calendar.DAY_OF_MONTH, 1)
    val textView = findViewById<TextView>(R.id.tv_title_search_date)
    textView.text = dateFormat.format(internalCalendar.time)
    loadStatistics()
  }

  /**
   * The summary children slide in with the as_right_in animation. The title bar, divider and list
   * are made visible only when the animation ends; until then they keep the visibility set by the
   * layout.
   */
  private fun startSummaryAnimation() {
    val linearLayout = findViewById<LinearLayout>(R.id.ll_attendance_statistics_summary_container)
    val controller = LayoutAnimationController(AnimationUtils.loadAnimation(this, R.anim.as_right_in))
    linearLayout.layoutAnimation = controller
    linearLayout.setLayoutAnimationListener(object : Animation.AnimationListener {
      override fun onAnimationRepeat(animation: Animation?) {

      }

      override fun onAnimationEnd(animation: Animation?) {
        val llTitle = findViewById<LinearLayout>(R.id.ll_title)
        llTitle.visibility = View.VISIBLE
        val line = findViewById<View>(R.id.view_divider)
        line.visibility = View.VISIBLE
        val recyclerView = findViewById<RecyclerView>(R.id.rv_attendance_statistics_list)
        recyclerView.visibility = View.VISIBLE
      }

      override fun onAnimationStart(animation: Animation?) {}
    })
  }

  /**
   * A linear layout manager with the shared default divider decoration; the adapter is kept in a
   * field so refreshList can reach it.
   */
  private fun initRecyclerView() {
    adapter = StatisticsAdapter()
    val recyclerView = findViewById<RecyclerView>(R.id.rv_attendance_statistics_list)
    recyclerView.layoutManager = LinearLayoutManager(this)
    recyclerView.addDefaultDecoration(this)
    recyclerView.adapter = adapter
  }

  /**
   * Tapping the panel background toggles it closed. replace keeps at most one fragment in the
   * container under the "departments" tag.
   */
  private fun initDepartmentFragment() {
    val container = findViewById<FrameLayout>(R.id.ll_choose_department_container)
    container.setOnClickListener { toggleDepartmentPanel() }
    supportFragmentManager.beginTransaction()
        .replace(R.id.ll_choose_department_container, AttendanceDepartmentFragment.newInstance(), "departments")
        .commit()
  }

  private fun loadStatistics() {
    // The request date format differs from the title's display format.
    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    // 要注意 StatisticsTime
    queryParams["statisticsTime"] = simpleDateFormat.format(internalCalendar.timeInMillis)
    val requestId = ++latestRequest
    // Runs the request on the io scheduler and delivers results on the main thread, because the
    // callback writes to views.
    AppClient.apiStore.findAttendanceStatistics(queryParams)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(object : ApiCallback<List<AttendanceSummary>>(this@AttendanceStatisticsActivity) {
          override fun onResult(model: List<AttendanceSummary>?) {
            if (requestId != latestRequest) return
            val list = mutableListOf<AttendanceSummary>()
            if (model != null) {
              for (i in model) {
                // An entry with userId 0 is the summary row. If several arrive, the last one wins;
                // if none arrives, the summary keeps its previous text.
                if (i.userId == 0) {
                  showSummary(i)
                } else {
                  list.add(i)
                }
              }
            }

            // 刷新列表
            refreshList(list)
          }
        })
  }

  /**
   * Row adapter whose view holders read queryParams from the enclosing activity when a count is
   * tapped.
   */
  private inner class StatisticsAdapter : AbstractRecyclerViewAdapter<AttendanceSummary, AbstractRecyclerViewHolder<AttendanceSummary>>() {

    /**
     * Inflating needs the parent's context, hence the non-null assertion.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractRecyclerViewHolder<AttendanceSummary>
        = createItemView(parent!!, viewType)

    private fun createItemView(parent: ViewGroup, viewType: Int): SummaryViewHolder {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.item_attendance_statistics, parent, false)
      return SummaryViewHolder(view)
    }

    /**
     * Binds one person's counts and opens the matching detail type when a nonzero count is tapped.
     */
    private inner class SummaryViewHolder(itemView: View) : AbstractRecyclerViewHolder<AttendanceSummary>(itemView) {

      // 姓名
      private val nameView: TextView = itemView.findViewById(R.id.name_tv)
      // 部门
      private val departmentView: TextView = itemView.findViewById(R.id.department_tv)
      // 迟到
      private val lateView: TextView = itemView.findViewById(R.id.lated_tv)
      // 早退
      private val leaveEarlyView: TextView = itemView.findViewById(R.id.leave_early_tv)
      // 请假
      private val offWorkView: TextView = itemView.findViewById(R.id.off_work_tv)
      // 未考勤
      private val noSignView: TextView = itemView.findViewById(R.id.no_sign)
      // 外勤
      private val outsideWorkView: TextView = itemView.findViewById(R.id.outside_work)

      /**
       * Listeners are set once per holder and look the item up by adapterPosition at click time,
       * so a recycled holder opens the row it currently shows. The date and cycle type come from
       * queryParams at click time, not from the query that loaded the row.
       */
      init {
        lateView.setOnClickListener {
          if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
          val item = getItem(adapterPosition) as AttendanceSummary
          if (hasCount(item.lateOn)) {
            AttendanceStatisticsDetailActivity.start(it.context, item.userId, queryParams["statisticsTime"] as String, queryParams["cycleType"] as String, AttendanceStatisticsDetailActivity.EnumDetailType.LATENESS)
          }
        }
        leaveEarlyView.setOnClickListener {
          if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
          val item = getItem(adapterPosition) as AttendanceSummary
          if (hasCount(item.earlyOff)) {
            AttendanceStatisticsDetailActivity.start(it.context, item.userId, queryParams["statisticsTime"] as String, queryParams["cycleType"] as String, AttendanceStatisticsDetailActivity.EnumDetailType.LEAVE_EARLY)
          }
        }
        offWorkView.setOnClickListener {
          if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
          val item = getItem(adapterPosition) as AttendanceSummary
          if (hasCount(item.leave)) {
            AttendanceStatisticsDetailActivity.start(it.context, item.userId, queryParams["statisticsTime"] as String, queryParams["cycleType"] as String, AttendanceStatisticsDetailActivity.EnumDetailType.LEAVE)
          }
        }
        noSignView.setOnClickListener {
          if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
          val item = getItem(adapterPosition) as AttendanceSummary
          if (hasCount(item.nosignNum)) {
            AttendanceStatisticsDetailActivity.start(it.context, item.userId, queryParams["statisticsTime"] as String,
                queryParams["cycleType"] as String, AttendanceStatisticsDetailActivity.EnumDetailType.UNSIGN)
          }
        }
        outsideWorkView.setOnClickListener {
          if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
          val item = getItem(adapterPosition) as AttendanceSummary
          if (hasCount(item.fieldworkNum)) {
            AttendanceStatisticsDetailActivity.start(it.context, item.userId, queryParams["statisticsTime"] as String,
                queryParams["cycleType"] as String, AttendanceStatisticsDetailActivity.EnumDetailType.FIELDWORK)
          }
        }
      }

      /**
       * Nonzero counts get a light blue background and blue text; zero gets a transparent
       * background and grey text. The color literals exceed Int.MAX_VALUE, so Kotlin types them as
       * Long; toInt keeps the low 32 bits, which preserves the 0xFF alpha.
       */
      private fun setCount(view: TextView, count: Int) {
        var textColor: Long
        if (hasCount(count)) {
          view.setBackgroundColor(0xFFCDEDFF.toInt())
          textColor = 0xFF2790FA
        } else {
          view.setBackgroundColor(0x00000000)
          textColor = 0xFFC7C7C7
        }
        view.setTextColor(textColor.toInt())
        view.text = count.toString()
      }

      /**
       * Any nonzero value, negative included, counts as present and makes the cell clickable.
       */
      private fun hasCount(count: Int): Boolean {
        return count != 0
      }

      /**
       * Each of the five counters uses the same field that the summary strip shows for the same
       * category.
       */
      override fun bindData(item: AttendanceSummary) {
        nameView.text = item.name
        departmentView.text = item.departmentName
        setCount(lateView, item.lateOn)
        setCount(leaveEarlyView, item.earlyOff)
        setCount(offWorkView, item.leave)
        setCount(noSignView, item.nosignNum)
        setCount(outsideWorkView, item.fieldworkNum)
      }

    }
  }

}

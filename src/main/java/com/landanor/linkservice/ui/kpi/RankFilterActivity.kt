/*
 * Lets the user pick a department and a reporting period, then returns both to the calling screen
 * in a result Bundle. Departments are browsed level by level in a popup. loadDepartments fetches a
 * department's children, caches them under an increasing level and feeds them to
 * DepartmentAdapter. A tap on a row goes to onDepartmentSelected, which either opens the next
 * level or records the choice. An embedded KpiDateFilterFragment writes the period into the same
 * resultBundle, and confirming is refused until a department is selected.
 */
package com.landanor.linkservice.ui.kpi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.Department
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.ui.base.AbstractRecyclerViewAdapter
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.utils.addDefaultDecoration

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.LinkedHashMap

import kotlinx.android.synthetic.main.activity_kpi_rank_filter.*
import kotlinx.android.synthetic.main.kpi_filter_departments.view.*

import org.jetbrains.anko.dip

class RankFilterActivity : KtBaseActivity() {
    private val departmentAdapter = DepartmentAdapter()
    // Department lists and their parent department, keyed by drill-down level
    private val departmentsByLevel = LinkedHashMap<Int, List<Department>>()
    /**
     * Holds the parent whose children are shown at each level. It is null at level 0, where the
     * top list is loaded.
     */
    private val departmentByLevel = LinkedHashMap<Int, Department?>()
    /**
     * Index of the level now shown. It starts at -1 so the first loadDepartments call in onCreate
     * moves it to 0.
     */
    private var level = -1
    private var popupWindow: PopupWindow? = null
    /**
     * Holds the current choice. Rows whose departmentId matches it are highlighted, and confirming
     * needs it to be non-null.
     */
    private var selectDepartment: Department? = null
    /**
     * Collects every value handed back to the caller: the department and the period keys written
     * by the date fragment's listener.
     */
    private val resultBundle = Bundle()

    /**
     * Preselects the department the caller passed in, so reopening the filter shows and returns
     * the earlier choice even if the user changes nothing.
     */
    private fun initSelectedDepartment() {
        selectDepartment = intent.getParcelableExtra("department")
        val department = selectDepartment
        if (department != null) {
            tv_department.text = department.departmentName
            resultBundle.putParcelable("department", selectDepartment)
        }
    }

    /**
     * Moves one level deeper before the request is sent and records the parent for that level.
     * When the response arrives it caches and displays the children. Passing null loads the top
     * level with no leading entry.
     */
    private fun loadDepartments(department: Department?) {
        level++
        val loadLevel = level
        departmentByLevel[level] = department
        AppClient
                .apiStore
                .queryKpiFilterDepartments(department?.departmentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<List<Department>>(this) {
                    override fun onResult(list: List<Department>?) {
                        val newList = arrayListOf<Department>()
                        if (department != null) {
                            // Leading entry that stands for the parent department itself
                            newList.add(department.copy(childrenDepartment = false, departmentName = "全部"))
                        }
                        if (list != null) {
                            newList.addAll(list)
                        }
                        // Caching each level lets the back control show a list again without a new
                        // request. The level used here is the one this request was sent for.
                        departmentsByLevel[loadLevel] = newList
                        if (loadLevel == level) {
                            departmentAdapter.refresh(newList)
                        }
                    }
                })
    }

    private fun initTitleBar() {
        title_bar.setTitle("筛选")
    }

    /**
     * A department with children opens its next level and leaves the selection as it is. Any other
     * row becomes the selection, except the 全部 entry, which is swapped for the stored parent of
     * the current level. Example: tapping A, which has children, shows level 1 as [全部, A's
     * children]; tapping 全部 then selects A under its real name rather than the renamed copy.
     */
    private fun onDepartmentSelected(department: Department) {
        if (department.childrenDepartment) {
            loadDepartments(department)
            return
        }
        selectDepartment = if (department.departmentName == "全部") {
            departmentByLevel[level]
        } else {
            department
        }

        resultBundle.putParcelable("department", selectDepartment)
        // Rebinds all rows so the highlight moves to the new selection.
        departmentAdapter.notifyDataSetChanged()
    }

    private fun initViews() {
        val contentView = LayoutInflater.from(this).inflate(R.layout.kpi_filter_departments, null)
        contentView.rv_department.apply {
            layoutManager = LinearLayoutManager(this@RankFilterActivity)
            addDefaultDecoration(this@RankFilterActivity)
            adapter = departmentAdapter
        }

        // Steps back one level and shows the cached list; at level 0 it does nothing. The parent
        // stored for the level left behind is overwritten the next time that level is loaded.
        contentView.tv_last_layer.setOnClickListener {
            if (level > 0) {
                level--
                departmentAdapter.refresh(departmentsByLevel[level])
            }
        }

        // Closes the popup and copies the selected name into the field; the selection itself was
        // already stored when the row was tapped.
        contentView.tv_confirm.setOnClickListener {
            toggleDepartmentPopup()
            tv_department.text = selectDepartment?.departmentName
        }

        // The popup is built once and reused. Its width is fixed at 200dp and its height follows
        // the list.
        popupWindow = PopupWindow(this).apply {
            setBackgroundDrawable(ContextCompat.getDrawable(this@RankFilterActivity, R.drawable.shape_kpi_filter_department_bg))
            width = dip(200)
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            this.contentView = contentView
        }

        tv_department.setOnClickListener {
            toggleDepartmentPopup()
        }

        // Returns only what resultBundle holds, so the period keys are present only after the date
        // fragment's listener has run.
        tv_filter_confirm.setOnClickListener {
            if (selectDepartment == null) {
                Toast.makeText(this@RankFilterActivity, "请选择部门", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val intent = Intent()
            intent.putExtras(resultBundle)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * The checked state of tv_department tracks whether the popup is open. Checked shows the popup
     * below the field with a downward arrow; unchecked dismisses it and shows a right arrow.
     */
    private fun toggleDepartmentPopup() {
        tv_department.toggle()
        val drawableRight = if (tv_department.isChecked) R.drawable.kpi_arraw_bottom else R.drawable.kpi_arraw_right
        tv_department.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRight, 0)
        if (tv_department.isChecked) {
            popupWindow?.showAsDropDown(tv_department)
        } else {
            popupWindow?.dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kpi_rank_filter)
        initSelectedDepartment()
        initTitleBar()
        initViews()
        // The caller's period extras are passed on as fragment arguments to preset the date
        // filter.
        val fragment = KpiDateFilterFragment().apply {
            arguments = Bundle().apply {
                putString("achievementYear", intent.getStringExtra("achievementYear"))
                putString("achievementTimeType", intent.getStringExtra("achievementTimeType"))
                putString("detailTime", intent.getStringExtra("detailTime"))
            }
            // Each period change closes the department popup and stores the raw year, the TimeType
            // name and the detail value. It also builds a display string: a YEAR period gives the
            // year followed by 年, and any other type gives the year, 年, the detail value, then the
            // type's text.
            setOnTimeChangeListener { year, timeType, time ->
                if (popupWindow?.isShowing == true) {
                    toggleDepartmentPopup()
                }
                resultBundle.putString("achievementYear", year)
                resultBundle.putString("achievementTimeType", timeType.name)
                resultBundle.putString("detailTime", time)
                val timeText = when (timeType) {
                    KpiDateFilterFragment.TimeType.YEAR -> ""
                    else -> "${time}${timeType.text}"
                }
                resultBundle.putString("time", "${year}年$timeText")
            }
        }
        supportFragmentManager.beginTransaction().replace(R.id.fl_container, fragment, "filter").commit()
        // Loads the top-level departments; this first call moves level from -1 to 0.
        loadDepartments(null)
    }

    /**
     * Rows are plain TextViews built in code rather than inflated from a layout, with 10dp side
     * padding and 3dp vertical padding.
     */
    private inner class DepartmentAdapter : AbstractRecyclerViewAdapter<Any?, AbstractRecyclerViewHolder<Any?>>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractRecyclerViewHolder<Any?> {
            return createDepartmentViewHolder(parent!!, viewType)
        }

        private fun createDepartmentViewHolder(parent: ViewGroup, @Suppress("UNUSED_PARAMETER") viewType: Int): DepartmentViewHolder {
            val context = parent.context
            val padding = context.dip(10)
            val vPadding = context.dip(3)
            val tvDepartment = TextView(context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                textSize = 14f
                setTextColor(ContextCompat.getColor(context, R.color.text_black))
                setPadding(padding, vPadding, padding, vPadding)
            }
            return DepartmentViewHolder(tvDepartment)
        }

        private inner class DepartmentViewHolder(itemView: View) : AbstractRecyclerViewHolder<Any?>(itemView) {

            init {
                // adapterPosition is read at click time, so the listener set once per holder still
                // points at the right row after the holder is rebound.
                val clickListener = View.OnClickListener {
                    if (adapterPosition == RecyclerView.NO_POSITION) return@OnClickListener
                    onDepartmentSelected(getItem(adapterPosition) as Department)
                }
                itemView.setOnClickListener(clickListener)
            }

            fun bindDepartment(department: Department) {
                val tvDepartment = itemView as TextView
                tvDepartment.text = department.departmentName
                val departmentId = department.departmentId
                // Matching is by departmentId, so when a parent is selected both its 全部 entry and
                // its own row one level up are highlighted.
                if (departmentId == selectDepartment?.departmentId) {
                    tvDepartment.setBackgroundColor(0xFFECF5FF.toInt())
                } else {
                    tvDepartment.setBackgroundResource(R.color.white)
                }
            }

            override fun bindData(data: Any?) {
                bindDepartment(data as Department)
            }
        }

    }

    companion object {

        /**
         * All of the caller's extras are copied into the intent, and the activity reads
         * department, achievementYear, achievementTimeType and detailTime from them. The result is
         * delivered to the fragment's onActivityResult under requestCode.
         */
        fun startForResult(fragment: Fragment, extras: Bundle?, requestCode: Int) {
            val intent = Intent(fragment.context, RankFilterActivity::class.java)
            if (extras != null) {
                intent.putExtras(extras)
            }
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}

/*
 * Presents a search form for work records and hands the chosen filter back to the caller as a
 * WorkSearchParamsData result. The filter arrives through the launching Intent, is changed in
 * place as the user picks colleagues, a category with its status, and a date range, and is
 * returned under EXTRA_FILTER_PARAMS on submit. The category picker is a two-column panel: the
 * left list holds top-level categories, and the right list holds the status options for the chosen
 * category. onCreate wires listeners and adapters before populateViews replays the incoming
 * filter, because that replay calls into the adapters.
 */
package com.landanor.linkservice.ui.work

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.bigkoo.pickerview.TimePickerView
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.pojo.work.WorkTypeEnum
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.contact.ContactActivity
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.view.SwitchButton
import kotlinx.android.synthetic.main.activity_work_search.*
import java.util.Arrays

class WorkSearchActivity : KtBaseActivity() {
    companion object {
        /**
         * The caller receives the result in its own onActivityResult under requestCode; with null
         * extras the screen starts from an empty WorkSearchParamsData.
         */
        fun startForResult(fragment: Fragment, requestCode: Int, extras: WorkSearchParamsData? = null) {
            val intent = Intent(fragment.context, WorkSearchActivity::class.java)
            intent.putExtra(EXTRA_FILTER_PARAMS, extras)
            fragment.startActivityForResult(intent, requestCode)
        }

        const val EXTRA_FILTER_PARAMS = "EXTRA_FILTER_PARAMS"
    }

    /**
     * Built once on first use. Both date fields share this one picker, so the selectingStartTime
     * flag tells the callback which bound to write. The picker shows only the first three of its
     * six columns, the date fields, and the chosen text goes onto whichever view was passed to
     * show.
     */
    private val timePicker: TimePickerView? by lazy {
        TimePickerView.Builder(this, TimePickerView.OnTimeSelectListener { date, v ->
            if (selectingStartTime) {
                filterData.selectStartTime = date.time
            } else {
                filterData.selectEndTime = date.time
            }
            (v as TextView).text = filterData.timeForUI(date)
        }).setType(booleanArrayOf(true, true, true, false, false, false))
                .build()
    }

    /**
     * This is the single mutable filter that every handler edits, and it is what gets returned;
     * without an extra it falls back to a new default instance.
     */
    private val filterData: WorkSearchParamsData by lazy {
        intent.getParcelableExtra<WorkSearchParamsData>(EXTRA_FILTER_PARAMS) ?: WorkSearchParamsData()
    }

    /**
     * Set by the date field click handlers right before the picker opens, and read by the picker
     * callback.
     */
    private var selectingStartTime = true
    private var categoryPanelOpen = false

    private var leftAdapter: ChooseWorkTypeAdapter? = null
    private var rightAdapter: ChooseWorkTypeAdapter? = null
    private val categoryNames = arrayOf("全部", "日志", "任务", "借款", "报销", "外勤", "请假", "申请")
    private val taskStatusNames = arrayOf("全部", "待完成", "执行中", "已完成", "已过期")
    private val approvalStatusNames = arrayOf("全部", "待审批", "同意", "不同意")
    private val leftItems: MutableList<String> = mutableListOf()
    private val rightItems: MutableList<String> = mutableListOf()
    /**
     * These hold the label last tapped in each list; the filter itself stores keys, not labels.
     */
    private var selectedCategory: String = ""
    private var selectedCategoryType: String = ""

    /**
     * Turns a stored status key back into its display label, using the current category to pick
     * the vocabulary. For example, with category task, "EXECUTING" gives the third task label. An
     * unknown key, or a category without statuses, gives an empty string.
     */
    private fun statusToText(status: String): String {
        return when (filterData.selectCategory) {
            WorkTypeEnum.task.name -> when (status) {
                "ALL" -> "全部"
                "WAIT" -> "待完成"
                "EXECUTING" -> "执行中"
                "COMPLETED" -> "已完成"
                "OVERDUE" -> "已过期"
                else -> ""
            }
            WorkTypeEnum.loan.name, WorkTypeEnum.reimburse.name, WorkTypeEnum.leave.name, WorkTypeEnum.apply.name -> when (status) {
                "ALL" -> "全部"
                "APPROVING" -> "待审批"
                "PASS" -> "同意"
                "REFUSED" -> "不同意"
                else -> ""
            }
            else -> ""
        }
    }

    /**
     * Maps a row index in the right list to a status key, then shows "category-status" in the
     * category field. For example, under task, index 2 stores "EXECUTING". An index outside a
     * category's range leaves the previous key in place.
     */
    private fun selectCategoryTypeByIndex(index: Int) {
        when (filterData.selectCategory) {
            WorkTypeEnum.task.name -> when (index) {
                0 -> filterData.selectCategoryType = "ALL"
                1 -> filterData.selectCategoryType = "WAIT"
                2 -> filterData.selectCategoryType = "EXECUTING"
                3 -> filterData.selectCategoryType = "COMPLETED"
                4 -> filterData.selectCategoryType = "OVERDUE"
            }
            WorkTypeEnum.loan.name, WorkTypeEnum.reimburse.name, WorkTypeEnum.leave.name, WorkTypeEnum.apply.name -> when (index) {
                0 -> filterData.selectCategoryType = "ALL"
                1 -> filterData.selectCategoryType = "APPROVING"
                2 -> filterData.selectCategoryType = "PASS"
                3 -> filterData.selectCategoryType = "REFUSED"
            }
        }
        val s = "${WorkTypeEnum.valueOf(filterData.selectCategory).typeString}-${statusToText(filterData.selectCategoryType)}"
        tv_choose_category.text = s
    }

    //显示选中的同事
    private fun showSelectedUserCount(set: MutableSet<User>) {
        if (set.isEmpty()) {
            tv_search_username.text = ""
        } else {
            val s = "${set.size}位同事"
            tv_search_username.text = s
        }
    }

    //选中了一级分类
    private fun onCategorySelected(position: Int) {
        // Reacts to a left-list position. Position 2 loads the task statuses and positions 3, 4, 6
        // and 7 load the approval statuses, and both keep the panel open for a second pick.
        // Positions 0, 1 and 5 have no statuses, so the choice is final at once: the status key is
        // cleared and the panel closes.
        when (position) {
            2 -> {
                // rightItems is refilled alongside the adapter because the right click handler
                // reads labels from rightItems, while notifyData gives the adapter its own copy.
                rightItems.clear()
                rightItems.addAll(Arrays.asList(*taskStatusNames))
                rightAdapter?.notifyData(Arrays.asList(*taskStatusNames))
            }
            4, 3, 6, 7 -> {
                rightItems.clear()
                rightItems.addAll(Arrays.asList(*approvalStatusNames))
                rightAdapter?.notifyData(Arrays.asList(*approvalStatusNames))
            }
            0, 1, 5 -> {
                rightAdapter?.clear()
                hideCategoryPanel()
                filterData.selectCategory = WorkTypeEnum.getKey(categoryNames[position])
                filterData.selectCategoryType = ""
                tv_choose_category.text = WorkTypeEnum.valueOf(filterData.selectCategory).typeString
                return
            }
            else -> return
        }
        // This is reached only by the status-bearing branches; the status itself is set later,
        // when the user taps the right list.
        filterData.selectCategory = WorkTypeEnum.getKey(categoryNames[position])
    }

    private fun setupTitleBar() {
        title_bar.setTitle("搜索")
        title_bar.setOnBackClickListener {
            // An OK result carrying the filter is set only when all four display fields are blank,
            // so a cleared form reports its empty filter back.
            if (tv_search_username.getText().isBlank() && tv_choose_category.getText().isBlank()
                    && tv_start_date.getText().isBlank() && tv_end_date.getText().isBlank()) {
                setResult(Activity.RESULT_OK, Intent()
                        .putExtra(EXTRA_FILTER_PARAMS, filterData))
            }
        }
    }

    private fun setupListeners() {
        tv_search_username.setOnClickListener {
            // The request code 1224 must match the check in onActivityResult. The current
            // selection is passed in so the contact screen opens with it preselected.
            ContactActivity.Builder(this.mActivity)
                    .selectUsers(filterData.selectUsers.toList())
                    .showDepartment()
                    .mode(ContactActivity.Mode.Multi)
                    .startForResult(1224)
        }

        // The switch starts on only when the attention list is non-empty and the selection already
        // contains every attention user; an empty list would otherwise count as contained.
        if (AuthManager.getAttentionUsers(this.mActivity).isNotEmpty()
                && filterData.selectUsers.containsAll(AuthManager.getAttentionUsers(this.mActivity))) {
            switch_attention.setOpened(true)
        }

        // Turning the switch on or off adds or removes all attention users from the selection as
        // one group, then refreshes the count.
        switch_attention.setOnStateChangedListener(object : SwitchButton.OnStateChangedListener {
            //恢复off状态
            override fun toggleToOff(view: SwitchButton) {
                switch_attention.toggleSwitch(false)
                filterData.selectUsers.removeAll(AuthManager.getAttentionUsers(this@WorkSearchActivity.mActivity))
                showSelectedUserCount(filterData.selectUsers)
            }

            //恢复on状态
            override fun toggleToOn(view: SwitchButton) {
                switch_attention.toggleSwitch(true)
                filterData.selectUsers.addAll(AuthManager.getAttentionUsers(this@WorkSearchActivity.mActivity))
                showSelectedUserCount(filterData.selectUsers)
            }
        })

        tv_choose_category.setOnClickListener {
            if (categoryPanelOpen) {
                categoryPanelOpen = false
                cl_choose.visibility = View.GONE
            } else {
                categoryPanelOpen = true
                cl_choose.visibility = View.VISIBLE
            }
        }

        tv_start_date.setOnClickListener { v ->
            selectingStartTime = true
            timePicker?.show(v)
        }

        tv_end_date.setOnClickListener { v ->
            selectingStartTime = false
            timePicker?.show(v)
        }

        // Clears the filter and every display field, then turns the switch off and closes the
        // panel.
        tv_search_reset.setOnClickListener {
            filterData.reset()
            tv_search_username.text = ""
            tv_choose_category.text = ""
            tv_start_date.text = ""
            tv_end_date.text = ""
            switch_attention.setOpened(false)
            cl_choose.visibility = View.GONE
        }

        tv_search_submit.setOnClickListener {
            // dateValid returns an error message, and an empty string means the range is
            // acceptable.
            if (filterData.dateValid().isNotEmpty()) {
                ToastUtils.showShort(this, filterData.dateValid())
            } else {
                // A status-bearing category with no status picked is dropped from the result. For
                // example, picking task and then closing the panel without a status submits with
                // no category at all.
                if (filterData.selectCategory == WorkTypeEnum.task.name
                        && filterData.selectCategoryType.isEmpty()
                        || filterData.selectCategory == WorkTypeEnum.loan.name
                        && filterData.selectCategoryType.isEmpty()
                        || filterData.selectCategory == WorkTypeEnum.leave.name
                        && filterData.selectCategoryType.isEmpty()
                        || filterData.selectCategory == WorkTypeEnum.reimburse.name
                        && filterData.selectCategoryType.isEmpty()
                        || filterData.selectCategory == WorkTypeEnum.apply.name
                        && filterData.selectCategoryType.isEmpty()) {
                    filterData.selectCategory = ""
                }
                setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_FILTER_PARAMS, filterData))
                finish()
            }
        }
    }

    private fun setupRecyclerViews() {
        // The icon array in the adapter is indexed by these positions, so the left list must stay
        // in step with it.
        leftItems.addAll(categoryNames.asList())

        val decor = DividerItemDecoration(this.mActivity, DividerItemDecoration.VERTICAL)
        val decorDrawable = ContextCompat.getDrawable(this.mActivity, R.drawable.item_divider_1_dce0e6)
        if (null != decorDrawable) {
            decor.setDrawable(decorDrawable)
        }

        // place 0 marks the left list, with icons and a highlighted choice; place 1 marks the
        // right list.
        leftAdapter = ChooseWorkTypeAdapter(this, leftItems, 0)
        val layoutManager = LinearLayoutManager(this.mActivity, LinearLayoutManager.VERTICAL, false)
        rv_left.layoutManager = layoutManager
        rv_left.addItemDecoration(decor)
        rv_left.adapter = leftAdapter

        rightAdapter = ChooseWorkTypeAdapter(this, rightItems, 1)
        val layoutManager2 = LinearLayoutManager(this.mActivity, LinearLayoutManager.VERTICAL, false)
        rv_right.layoutManager = layoutManager2
        rv_right.addItemDecoration(decor)
        rv_right.adapter = rightAdapter

        leftAdapter?.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(position: Int) {
                leftAdapter?.setChosen(position)
                // Labels are turned into enum keys through WorkTypeEnum.getKey before they are
                // stored in the filter.
                selectedCategory = leftItems[position]
                val key = WorkTypeEnum.getKey(selectedCategory)
                if (key != filterData.selectCategory) filterData.selectCategoryType = ""
                filterData.selectCategory = key

                onCategorySelected(position)
            }
        })

        rightAdapter?.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(position: Int) {
                rightAdapter?.setChosen(position)
                selectedCategoryType = rightItems[position]

                // The panel closes before the text update because a status pick completes the
                // category choice.
                hideCategoryPanel()
                selectCategoryTypeByIndex(position)
            }
        })
    }

    /**
     * Replays an incoming filter into the views. The left row is found by matching its label to
     * the category's typeString, and onCategorySelected then loads the matching status list. For
     * categories without statuses that call clears selectCategoryType, so the check below then
     * adds no suffix.
     */
    private fun populateViews() {
        showSelectedUserCount(filterData.selectUsers)
        if (filterData.selectCategory.isNotEmpty()) {
            val sb = StringBuilder()
            sb.append(WorkTypeEnum.valueOf(filterData.selectCategory).typeString)
            categoryNames.forEachIndexed { i, s ->
                if (s == WorkTypeEnum.valueOf(filterData.selectCategory).typeString) {
                    leftAdapter?.setChosen(i)
                    onCategorySelected(i)
                }
            }
            // The suffix is appended only after onCategorySelected has run, so it reflects any
            // clearing done there.
            if (filterData.selectCategoryType.isNotEmpty()) {
                sb.append("-")
                sb.append(statusToText(filterData.selectCategoryType))
            }
            tv_choose_category.text = sb
        } else {
            filterData.selectCategory = ""
        }
        tv_start_date.text = filterData.startTimeForUI()
        tv_end_date.text = filterData.endTimeForUI()
    }

    private fun hideCategoryPanel() {
        categoryPanelOpen = false
        cl_choose.visibility = View.GONE
    }

    /**
     * Replaces the whole selection with the contact screen's result. The switch is then recomputed
     * by the same rule used at startup: on only if the attention list is non-empty and fully
     * included.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            resultCode == Activity.RESULT_OK && requestCode == 1224 -> {
                val list = ContactActivity.parseUsers(data)
                filterData.selectUsers.clear()
                filterData.selectUsers.addAll(list)
                if (AuthManager.getAttentionUsers(this.mActivity).isEmpty()) {
                    switch_attention.setOpened(false)
                } else {
                    switch_attention.setOpened(list.containsAll(AuthManager.getAttentionUsers(this.mActivity)))
                }
                showSelectedUserCount(filterData.selectUsers)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_work_search)

        setupTitleBar()
        setupListeners()
        setupRecyclerViews()
        populateViews()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes an open category panel, and only a second press reaches the
            // default handling.
            if (cl_choose.visibility == View.VISIBLE) {
                hideCategoryPanel()
                return true
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Serves both columns of the category panel. Clicks are forwarded with the holder's current
     * adapter position, so they stay correct after the data changes.
     */
    inner class ChooseWorkTypeAdapter(private val context: Context,
                                      private var items: MutableList<String>?,
                                      private val place: Int) : RecyclerView.Adapter<ChooseWorkTypeAdapter.ViewHolder>() {
        /**
         * Looked up by row position for the left list, so it needs at least as many entries as the
         * category labels.
         */
        private var icons = intArrayOf(R.drawable.all_work_search,
                R.drawable.journal_work_search,
                R.drawable.task_work_search,
                R.drawable.loan_work_search,
                R.drawable.reimbursement_work_search,
                R.drawable.fieldpersonnel_work_search,
                R.drawable.leave_work_search,
                R.drawable.withme_work_search)

        /**
         * This is reset to 0 whenever notifyData swaps in a new list.
         */
        private var chosenPosition: Int = 0
        private var itemClickListener: OnItemClickListener? = null

        fun clear() {
            items?.clear()
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return items!!.size
        }

        /**
         * Copies the list, so later changes to the caller's list do not reach this adapter.
         */
        fun notifyData(list: MutableList<String>) {
            this.items = ArrayList(list)
            this.chosenPosition = 0
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tv.text = items!![position]
            var bg = 0
            var sl: Drawable? = null
            // Only the left list shows icons and a distinct background for the chosen row.
            // Right-list rows all share one background and get a null drawable, which clears any
            // icon left on a recycled view.
            if (place == 0) {
                sl = ContextCompat.getDrawable(this@WorkSearchActivity.mActivity, icons[position])
                sl?.setBounds(0, 0, sl.intrinsicWidth, sl.intrinsicHeight)
                if (position == chosenPosition) {
                    bg = R.color.colorf1f2f3
                    holder.background.setBackgroundResource(bg)
                } else {
                    bg = R.color.white
                    holder.background.setBackgroundResource(bg)
                }
            } else {
                bg = R.color.colorf1f2f3
                holder.background.setBackgroundResource(bg)
            }
            holder.tv.setCompoundDrawables(sl, null, null, null)
            holder.itemView.setOnClickListener({
                if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                itemClickListener?.onItemClick(holder.adapterPosition)
            })
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_work_search, parent, false))
        }

        /**
         * This redraws all rows, because both the old and the new chosen rows must change
         * background.
         */
        fun setChosen(position: Int) {
            chosenPosition = position
            notifyDataSetChanged()
        }

        fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
            this.itemClickListener = itemClickListener
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tv: TextView = itemView.findViewById<TextView>(R.id.tv)!!
            val background: FrameLayout = itemView.findViewById<FrameLayout>(R.id.fl_bg)!!
        }
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }
}

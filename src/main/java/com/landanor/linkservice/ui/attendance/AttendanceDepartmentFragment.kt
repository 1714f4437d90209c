/*
 * Shows the department tree as side-by-side scrolling columns, one per depth, and publishes the
 * tapped non-department entry to the activity-scoped AttendanceStatisticsViewModel.
 * loadDepartments fetches the list off the main thread; showDepartments wraps it under a synthetic
 * root; assignLevel records each node's depth in departmentLevels; showChildren fills the column
 * for that depth. Tapping a department calls showChildren again, which goes through columnFor to
 * reuse or append a column and to empty deeper ones. Tapping any other entry sets
 * viewModel.department. columnViews holds live views and is emptied in onDestroyView, while
 * departmentLevels keeps its entries.
 */
package com.landanor.linkservice.ui.attendance

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.AttendanceDepartment
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.ui.base.AbstractRecyclerViewAdapter
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder
import com.landanor.linkservice.ui.base.KtBaseFragment
import com.landanor.linkservice.utils.addDefaultDecoration

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.dip
import com.landanor.linkservice.utils.requireView

class AttendanceDepartmentFragment : KtBaseFragment() {

    private lateinit var viewModel: AttendanceStatisticsViewModel

    // Column views keyed by their position in ll_container, which matches the department level
    private val columnViews = mutableMapOf<Int, RecyclerView>()

    /**
     * Depth of each node, with the root at 1. It is filled by assignLevel and read by columnFor,
     * so lookups depend on AttendanceDepartment's equality.
     */
    private val departmentLevels = mutableMapOf<AttendanceDepartment, Int>()

    companion object {
        @JvmStatic
        fun newInstance() = AttendanceDepartmentFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity so the selection is shared with anything else using that
        // ViewModel; activity!! throws if the fragment is not attached.
        viewModel = ViewModelProviders.of(activity!!).get(AttendanceStatisticsViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_attendance_department, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The RecyclerViews belong to the destroyed view; a recreated view gets fresh columns
        // because onViewCreated loads again.
        columnViews.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadDepartments()
    }

    private fun loadDepartments() {
        AppClient.apiStore
            .findMember()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<List<AttendanceDepartment>>(this) {
                override fun onResult(model: List<AttendanceDepartment>?) {
                    // A null result leaves the columns unchanged.
                    model?.let { showDepartments(it) }
                }
            })
    }

    private fun showChildren(take: AttendanceDepartment) {
        val column = columnFor(take)
        // A column starts with a copy of the tapped department, built from its id and name,
        // followed by its children; a department with three children shows four rows.
        val take1 = AttendanceDepartment.dumpDepartment(take.objectId, take.objectName)
        val list = listOf(take1) + take.childrenMembers
        (column.adapter as AttendanceDepartmentAdapter).refresh(list)
    }

    private fun assignLevel(take: AttendanceDepartment, level: Int) {
        departmentLevels[take] = level
        val nextLevel = level + 1
        take.childrenMembers.forEach {
            // Each child gets one more than its parent, so top-level departments under the
            // synthetic root are level 2 and open in the second column.
            assignLevel(it, nextLevel)
        }
    }

    private fun showDepartments(data: List<AttendanceDepartment>) {
        // The root with id -1 holds the whole fetched list as its children, so its column shows
        // every top-level department.
        val levelData = AttendanceDepartment.dumpDepartment(-1, "全部", data)
        assignLevel(levelData, 1)
        showChildren(levelData)
    }

    private fun createColumn(): RecyclerView {
        val column = RecyclerView(requireContext())
        column.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        column.setBackgroundResource(R.color.attendance_statistics_department_bg)
        column.setPadding(requireActivity().dip(5), 0, 0, 0)
        column.addDefaultDecoration(context)
        column.layoutManager = LinearLayoutManager(context)
        column.adapter = AttendanceDepartmentAdapter()
        requireView().findViewById<LinearLayout>(R.id.ll_container).addView(column)

        // childCount is read after addView, so the first column is keyed 1 and the second 2,
        // matching the levels set by assignLevel.
        columnViews[requireView().findViewById<LinearLayout>(R.id.ll_container).childCount] = column
        return column
    }

    // Reuses the column of the department's level and empties all deeper columns
    private fun columnFor(department: AttendanceDepartment): RecyclerView {
        // A node with no recorded level falls back to 0; createColumn never uses key 0, so such a
        // node gets a newly appended column.
        val level = departmentLevels[department] ?: 0
        // When no column exists for the level, a new one is appended and returned without clearing
        // any others.
        val column = columnViews[level] ?: return createColumn()
        // With columns 1 to 3 shown, tapping a level-2 department returns column 2 and empties
        // column 3, which stays in place with no rows.
        columnViews.forEach {
            if (it.key > level) {
                (it.value.adapter as AttendanceDepartmentAdapter).refresh(emptyList())
            }
        }
        return column
    }

    private inner class AttendanceDepartmentAdapter : AbstractRecyclerViewAdapter<AttendanceDepartment, AbstractRecyclerViewHolder<AttendanceDepartment>>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttendanceDepartmentViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_attendance_statistics_department, parent, false)
            return AttendanceDepartmentViewHolder(view)
        }

        private inner class AttendanceDepartmentViewHolder(itemView: View) : AbstractRecyclerViewHolder<AttendanceDepartment>(itemView) {
            private val nameView = itemView.findViewById<TextView>(R.id.item_tv)

            override fun bindData(item: AttendanceDepartment) {
                nameView.text = item.name()
                // Only departments get the arrow. Resource 0 removes it, which matters because a
                // recycled row may have shown one before.
                val rightArrow = if (item.isDepartment()) R.drawable.right_white else 0
                nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, rightArrow, 0)
            }

            init {
                itemView.setOnClickListener {
                    // Ignores taps on a row that is being removed or not yet laid out.
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    val item = getItem(adapterPosition) as AttendanceDepartment
                    if (item.isDepartment()) {
                        showChildren(item)
                        return@setOnClickListener
                    }
                    selectDepartment(item)
                }
            }

            private fun selectDepartment(department: AttendanceDepartment) {
                viewModel.department.value = department
            }
        }
    }
}

/*
 * Shows the departments under one parent department, with a name search box and a letter side bar
 * for jumping through the list. Departments are loaded through the fragment-scoped
 * DepartmentViewModel. Each loaded list, or each search result, goes into pageDepartments. Its
 * observer sorts the list, refreshes the adapter, rebuilds the letter index and hands the list to
 * the activity-scoped ContactViewModel. User selection is shared through that ContactViewModel:
 * its selectUsers and availableUserIds drive the adapter, and ticking a department sends all its
 * member ids back to it. The adapter is built in onCreate, before onViewCreated attaches it to the
 * RecyclerView.
 */
package com.landanor.linkservice.ui.contact

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.Department
import com.landanor.linkservice.ui.base.KtBaseFragment
import kotlinx.android.synthetic.main.fragment_contact.*
import java.util.Collections

class DepartmentFragment : KtBaseFragment() {

    private var listener: OnFragmentInteractionListener? = null
    /**
     * Stays -1 when no DEPARTMENT_PARENT_ID argument is given, and is passed unchanged to the
     * department query.
     */
    private var parentDepartmentId = -1
    private var adapter: ContactDepartAdapter? = null
    private lateinit var departmentViewModel: DepartmentViewModel
    private lateinit var contactViewModel: ContactViewModel
    /**
     * Exposes the fragment-scoped view model to callers outside the fragment.
     */
    val theViewModel get() = departmentViewModel

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The host must implement the listener, because it becomes the adapter's item click
        // handler; any other host fails at attach time.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            parentDepartmentId = it.getInt("DEPARTMENT_PARENT_ID", -1)
        }
        // Scoped to the activity, so selection state is shared with other fragments of the same
        // activity, unlike departmentViewModel below.
        contactViewModel = ViewModelProviders.of(activity!!).get(ContactViewModel::class.java)
        departmentViewModel = ViewModelProviders.of(this).get(DepartmentViewModel::class.java)
        val mode = contactViewModel.mode
        val selectUsers = contactViewModel.selectUsers.value
        // Mode and selection are read once here; later selection changes reach the adapter through
        // the selectUsers observer.
        adapter = ContactDepartAdapter(mode, selectUsers)
        // The dialog stays up until the department query first emits.
        showProgressDialog()
        // Each emission from the query replaces the page list outright, dropping any search filter
        // that was active.
        departmentViewModel.getDepartments(parentDepartmentId).observe(this, Observer {
            dismissProgressDialog()
            departmentViewModel.updatePageDepartments(it ?: listOf())
        })
        // A null emission is treated as an empty list.
        departmentViewModel.pageDepartments.observe(this, Observer {
            refreshDepartments(it ?: listOf())
            contactViewModel.updateCurrentPageUsersByDepartments(it ?: listOf())
        })
        contactViewModel.selectUsers.observe(this, Observer {
            adapter?.notifySelectUsers(it ?: listOf())
        })
        contactViewModel.availableUserIds.observe(this, Observer {
            adapter?.notifyAvailableUserIds(it ?: listOf())
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_contact, container, false)

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        et_search.setHint(R.string.str_hint_department)
        et_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(
                s: CharSequence?, start: Int,
                count: Int, after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?, start: Int,
                before: Int, count: Int
            ) {
                // Every keystroke refilters the last loaded list with a case-sensitive substring
                // match; empty text matches every department.
                departmentViewModel.updatePageDepartments(s.toString())
            }
        })

        initRecyclerView()
    }

    private fun initRecyclerView() {
        // The adapter is a nullable var, so the null check lets the block use it as non-null.
        adapter.let { adapter ->
            if (null == adapter) {
                return@let
            }
            adapter.setOnItemClickListener(listener)
            adapter.setOnDepartmentSelectListener { department, b ->
                contactViewModel.updateSelectUserByIds(
                    b,
                    *department.departmentMemberIds.toIntArray()
                )
            }

            val manager = LinearLayoutManager(context)
            rv_contact.layoutManager = manager
            rv_contact.adapter = adapter
            // Touching a letter scrolls so that the adapter's position for that letter sits at the
            // top.
            asb_index.setOnTouchBarListener(LetterScrollListener(manager, adapter))
        }
    }

    // Builds the side index from the upper-cased first letters of the sorted departments
    private fun updateLetterIndex(departments: List<Department>) {
        asb_index.setTextView(pb_letter_notice)
        val letterList = mutableListOf<String>()
        // Only consecutive duplicate letters are dropped, so firstSpell letters A, A, B, A give
        // [A, B, A]. Each firstSpell must be non-empty for substring(0, 1).
        for (index in departments.indices) {
            if (letterList.isNotEmpty()) {
                val lastTag = letterList[letterList.size - 1];
                val newTag = departments[index].firstSpell.substring(0, 1).toUpperCase()
                if (lastTag != newTag) {
                    letterList.add(departments[index].firstSpell.substring(0, 1).toUpperCase())
                }
            } else {
                letterList.add(departments[index].firstSpell.substring(0, 1).toUpperCase())
            }
            // The list, height and redraw are redone on every pass, so the final pass decides the
            // result. With five letters and a textSize of 40, the height is 200.
            asb_index.setAlphabetList(letterList)
            val layoutParams =
                asb_index.layoutParams as FrameLayout.LayoutParams
            layoutParams.height = letterList.size * asb_index.textSize
            asb_index.layoutParams = layoutParams
            asb_index.invalidate()
        }
        // With an empty list the loop never runs, so the bar becomes visible still showing its
        // previous letters and height.
        asb_index.visibility = View.VISIBLE
    }

    private fun refreshDepartments(departments: List<Department>) {
        // Sorts the passed list in place, so the list held in pageDepartments is reordered too;
        // the adapter and the index both see py order.
        Collections.sort(departments, PyComparator())
        adapter?.refresh(departments)
        updateLetterIndex(departments)
    }

    /**
     * Implements a function type so it can be passed directly as the side bar's touch callback.
     */
    private class LetterScrollListener (
        private val manager: LinearLayoutManager,
        private val adapter: ContactDepartAdapter
    ) : (String) -> Unit {

        fun scrollToLetter(letter: String) {
            manager.scrollToPositionWithOffset(adapter.getScrollPosition(letter), 0)
        }

        override fun invoke(p1: String) {
            scrollToLetter(p1)
        }

    }

    class PyComparator : Comparator<Department> {
        override fun compare(o1: Department, o2: Department): Int {
            return o1.py.compareTo(o2.py, ignoreCase = true)
        }

    }

    /**
     * Implemented by the host activity, which receives department item clicks through the adapter.
     */
    interface OnFragmentInteractionListener {

        fun onItemDepartmentClick(department: Department)

    }

}

/*
 * Hosts two tabbed pages, colleagues and departments, in a ViewPager. The pager adapter builds the
 * child fragments and keeps references to them. When the user switches pages while this fragment
 * is resumed, the selected page's current users or departments are pushed into the activity-scoped
 * ContactViewModel, so the view model follows the visible tab.
 */
package com.landanor.linkservice.ui.contact

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.landanor.linkservice.R

class ContactHoldFragment : Fragment() {
    /**
     * Set only when getItem creates the page; while null, onPageSelected falls back to an empty
     * list.
     */
    private var colleagueFragment: ColleagueFragment? = null
    private var departmentFragment: DepartmentFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contact_hold, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ViewPager>(R.id.vp_contact).adapter = ContactPagerAdapter(childFragmentManager)
        // The tabs take their labels from the adapter's getPageTitle, so the adapter is attached
        // first.
        view.findViewById<TabLayout>(R.id.tab_contact).setupWithViewPager(view.findViewById(R.id.vp_contact))

        // Scoped to the activity, so this is the same instance anything else gets from that
        // activity.
        val viewModel = ViewModelProviders.of(activity!!)[ContactViewModel::class.java]
        view.findViewById<ViewPager>(R.id.vp_contact).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Selections made while the fragment is not resumed are ignored. Page 0 reports
                // users, and any other page reports departments.
                if (isResumed) {
                    when (position) {
                        0 -> viewModel.updateCurrentPageUsersByUsers(colleagueFragment?.getTheViewModel()?.getPageUsers()?.value
                                ?: emptyList())
                        else -> viewModel.updateCurrentPageUsersByDepartments(departmentFragment?.theViewModel?.pageDepartments?.value
                                ?: emptyList())
                    }
                }
            }
        })
    }

    private inner class ContactPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            return 2
        }

        /**
         * Positions follow getCount, so the null branch is not reached for 0 and 1.
         */
        override fun getItem(position: Int): Fragment? {
            return when (position) {
                0 -> {
                    ColleagueFragment().apply {
                        colleagueFragment = this
                    }
                }
                1 -> {
                    DepartmentFragment().apply {
                        departmentFragment = this
                    }
                }
                else -> {
                    null
                }
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> resources.getString(R.string.str_colleague)
                1 -> resources.getString(R.string.str_department)
                else -> ""
            }
        }
    }
}

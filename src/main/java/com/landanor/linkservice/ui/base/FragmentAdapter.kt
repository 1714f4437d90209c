/*
 * Pager adapter serving a fixed, caller-supplied fragment list: the page count is the list size,
 * and page n is element n.
 */
package com.landanor.linkservice.ui.base

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class FragmentAdapter(fm: FragmentManager, private val fragments: List<Fragment>) : FragmentPagerAdapter(fm) {

    override fun getCount() = fragments.size

    override fun getItem(position: Int) = fragments[position]

}

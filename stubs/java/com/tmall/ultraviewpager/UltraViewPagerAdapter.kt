// A small replacement for UltraViewPager's UltraViewPagerAdapter, written for this project.
package com.tmall.ultraviewpager

import android.support.v4.view.PagerAdapter
import android.view.ViewGroup

/**
 * Wraps the app's adapter. In an infinite loop it shows a large virtual count of pages, each
 * mapped onto the real page (position % real count); every page is pageWidth of the pager wide.
 */
class UltraViewPagerAdapter(private val adapter: PagerAdapter) : PagerAdapter() {
    internal var infiniteLoop = false
    internal var pageWidth = 1f

    internal val realCount get() = adapter.count

    private fun looping() = infiniteLoop && realCount > 1

    override fun getCount() = if (looping()) realCount * LOOP_COPIES else realCount

    private fun real(position: Int) = if (looping()) position % realCount else position

    override fun instantiateItem(container: ViewGroup, position: Int): Any = adapter.instantiateItem(container, real(position))

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = adapter.destroyItem(container, real(position), obj)

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) = adapter.setPrimaryItem(container, real(position), obj)

    override fun startUpdate(container: ViewGroup) = adapter.startUpdate(container)

    override fun finishUpdate(container: ViewGroup) = adapter.finishUpdate(container)

    override fun isViewFromObject(view: android.view.View, obj: Any) = adapter.isViewFromObject(view, obj)

    override fun getPageWidth(position: Int) = pageWidth

    internal companion object {
        /** How many times the real pages repeat in a loop; the pager starts in the middle. */
        const val LOOP_COPIES = 1000
    }
}

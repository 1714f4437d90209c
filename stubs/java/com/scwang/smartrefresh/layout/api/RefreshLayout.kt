// A small replacement for SmartRefreshLayout written for this project.
package com.scwang.smartrefresh.layout.api

/** What a refresh or load-more listener gets back to end its work on. */
interface RefreshLayout {
    fun finishRefresh(): RefreshLayout
    fun finishLoadMore(): RefreshLayout
    fun setEnableRefresh(enabled: Boolean): RefreshLayout
    fun setEnableLoadMore(enabled: Boolean): RefreshLayout
    fun setEnableOverScrollBounce(enabled: Boolean): RefreshLayout
    fun setEnableOverScrollDrag(enabled: Boolean): RefreshLayout
}

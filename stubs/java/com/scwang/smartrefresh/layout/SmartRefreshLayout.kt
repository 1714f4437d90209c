// A small replacement for SmartRefreshLayout written for this project.
package com.scwang.smartrefresh.layout

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.scwang.smartrefresh.header.MaterialHeader
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener

/**
 * Pull-to-refresh on the platform's SwipeRefreshLayout around one content view: a pull down past
 * the threshold calls onRefresh, and scrolling a RecyclerView content to its last item calls
 * onLoadMore; each lasts until finishRefresh / finishLoadMore.
 */
class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        SwipeRefreshLayout(context, attrs), RefreshLayout {

    private var listener: OnRefreshLoadMoreListener? = null
    private var loadMoreEnabled = true
    private var loadingMore = false
    private var overScrollBounce = true
    private var overScrollDrag = false

    private val loadMoreTrigger = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // dy == 0 comes from layout passes; those count only once the list has been scrolled.
            if (dy > 0 || recyclerView.canScrollVertically(-1)) checkLoadMore(recyclerView)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // SwipeRefreshLayout takes its first child as the content, so the header goes last.
        for (i in childCount - 1 downTo 0) {
            val child = getChildAt(i)
            if (child is MaterialHeader) {
                removeViewAt(i)
                addView(child)
            }
        }
        applyOverScroll()
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        super.addView(child, index, params)
        if (child is RecyclerView) {
            child.removeOnScrollListener(loadMoreTrigger)
            child.addOnScrollListener(loadMoreTrigger)
        }
    }

    /** The pull gesture ends inside a touch event (directly or through nested scrolling). */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val wasRefreshing = isRefreshing
        val handled = super.dispatchTouchEvent(ev)
        if (!wasRefreshing && isRefreshing) listener?.onRefresh(this)
        return handled
    }

    private fun checkLoadMore(list: RecyclerView) {
        val adapter = list.adapter ?: return
        if (!loadMoreEnabled || loadingMore || isRefreshing || adapter.itemCount == 0) return
        val last = (list.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition()
        if (last == adapter.itemCount - 1 || (last == null && !list.canScrollVertically(1))) {
            loadingMore = true
            listener?.onLoadMore(this)
        }
    }

    private fun applyOverScroll() {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child !is MaterialHeader) {
                child.overScrollMode = if (overScrollBounce || overScrollDrag) OVER_SCROLL_IF_CONTENT_SCROLLS else OVER_SCROLL_NEVER
            }
        }
    }

    fun setOnRefreshLoadMoreListener(listener: OnRefreshLoadMoreListener): SmartRefreshLayout {
        this.listener = listener
        return this
    }

    override fun finishRefresh(): RefreshLayout {
        isRefreshing = false
        return this
    }

    override fun finishLoadMore(): RefreshLayout {
        loadingMore = false
        return this
    }

    override fun setEnableRefresh(enabled: Boolean): RefreshLayout {
        isEnabled = enabled
        return this
    }

    override fun setEnableLoadMore(enabled: Boolean): RefreshLayout {
        loadMoreEnabled = enabled
        return this
    }

    override fun setEnableOverScrollBounce(enabled: Boolean): RefreshLayout {
        overScrollBounce = enabled
        applyOverScroll()
        return this
    }

    override fun setEnableOverScrollDrag(enabled: Boolean): RefreshLayout {
        overScrollDrag = enabled
        applyOverScroll()
        return this
    }
}

/*
 * A generic list fragment that shows a RecyclerView inside a SmartRefreshLayout, with separate
 * empty-data and network-error panels. The caller sets the adapter, decoration, refresh listener
 * and enable flags before the view is created, and onViewCreated applies them once. The listener
 * starts each load, and the caller reports the outcome back through loadSuccess, loadError and
 * loadFinish, which switch between the content, empty and error panels. Tapping the empty or error
 * panel starts another refresh through the same listener.
 */
package com.landanor.linkservice.ui.base

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.landanor.linkservice.R
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.utils.requireView

class SmartListFragment<ItemDataType> : KtBaseFragment() {

    /**
     * Required before onViewCreated. loadError and loadSuccess dereference it with !!, so calling
     * them while it is unset throws.
     */
    private var listAdapter: AbstractRecyclerViewAdapter<ItemDataType, out AbstractRecyclerViewHolder<ItemDataType>>? = null
    private var itemDecoration: RecyclerView.ItemDecoration? = null
    private var refreshLoadMoreListener: OnRefreshLoadMoreListener? = null
    /**
     * Both flags are read only in onViewCreated, so calling enableRefresh after the view exists
     * does not change the current view.
     */
    private var refreshEnabled = true
    private var loadMoreEnabled = true

    fun setListAdapter(adapter: AbstractRecyclerViewAdapter<ItemDataType, out AbstractRecyclerViewHolder<ItemDataType>>) {
        listAdapter = adapter
    }

    fun setDecoration(decoration: RecyclerView.ItemDecoration) {
        itemDecoration = decoration
    }

    fun setOnRefreshLoadMoreListener(onRefreshLoadMoreListener: OnRefreshLoadMoreListener) {
        refreshLoadMoreListener = onRefreshLoadMoreListener
    }

    fun smoothScrollToPosition(position: Int) {
        requireView().findViewById<RecyclerView>(R.id.content_view).smoothScrollToPosition(position)
    }

    /**
     * Does nothing when no listener is set. It hides both panels but does not make refresh_view
     * visible again; loadSuccess handles that through showContent.
     */
    private fun startRefresh() {
        refreshLoadMoreListener?.let {listener ->
            showProgressDialog()
            requireView().findViewById<ConstraintLayout>(R.id.data_null).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.net_error).visibility = View.GONE
            listener.onRefresh(requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view))
        }
    }

    private fun showContent() {
        requireView().findViewById<ConstraintLayout>(R.id.data_null).visibility = View.GONE
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.net_error).visibility = View.GONE
    }

    private fun showEmpty() {
        requireView().findViewById<ConstraintLayout>(R.id.data_null).visibility = View.VISIBLE
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.net_error).visibility = View.GONE
    }

    fun enableRefresh(refresh: Boolean, loadMore: Boolean) {
        refreshEnabled = refresh
        loadMoreEnabled = loadMore
    }

    /**
     * The error panel replaces the list only when nothing is loaded yet. If items are already
     * shown, they stay visible and only a toast appears.
     */
    fun loadError() {
        dismissProgressDialog()
        if (listAdapter!!.itemCount == 0) {
            requireView().findViewById<ConstraintLayout>(R.id.data_null).visibility = View.GONE
            requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.net_error).visibility = View.VISIBLE
        } else {
            ToastUtils.showShortLoadFail(context)
        }
    }

    /**
     * Ends both the refresh and load-more animations, whichever one was running. loadSuccess and
     * loadError do not stop them.
     */
    fun loadFinish() {
        dismissProgressDialog()
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view).finishRefresh()
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view).finishLoadMore()
    }

    /**
     * A refresh replaces the adapter's data and anything else appends it. Example: appending an
     * empty page to 20 items leaves itemCount at 20, so the load-finish toast shows and the panels
     * stay as they are. A refresh with null on an empty adapter leaves itemCount at 0, so the
     * empty panel shows.
     */
    fun loadSuccess(data: List<ItemDataType>?, refresh: Boolean) {
        dismissProgressDialog()
        if (refresh) {
            listAdapter?.refresh(data)
        } else {
            listAdapter?.append(data)
        }
        if (listAdapter!!.itemCount > 0) {
            if (data.isNullOrEmpty()) {
                ToastUtils.showShortLoadFinish(context)
            } else {
                showContent()
            }
        } else {
            showEmpty()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_pull_to_refresh_for_recyclerview, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // check throws IllegalStateException with this message when the adapter was never set.
        check(listAdapter != null) {
            "Did you invoke method setListAdapter?"
        }
        requireView().findViewById<RecyclerView>(R.id.content_view).run {
            layoutManager = LinearLayoutManager(this@SmartListFragment.context)
            adapter = listAdapter
            itemDecoration?.let {
                addItemDecoration(it)
            }
        }
        // The listener is attached only if it was set before the view was created.
        refreshLoadMoreListener?.let {
            requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view).setOnRefreshLoadMoreListener(it)
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view).setEnableRefresh(refreshEnabled)
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view).setEnableLoadMore(loadMoreEnabled)
        // Both the empty panel and the error panel act as retry buttons.
        requireView().findViewById<ConstraintLayout>(R.id.data_null).setOnClickListener {
            startRefresh()
        }
        requireView().findViewById<ConstraintLayout>(R.id.net_error).setOnClickListener {
            startRefresh()
        }
    }
}

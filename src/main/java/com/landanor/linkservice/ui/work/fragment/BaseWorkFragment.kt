/*
 * Hosts a SmartListFragment child in fl_container and drives its pull-to-refresh and load-more
 * through the abstract refreshContent, which each subclass implements. onCreate reads the flags
 * from the arguments, and onViewCreated builds the adapter with generateAdapter and hands it to
 * the child, which creates and commits that child on first use. It then either loads at once or,
 * when lazy loading is on, leaves the first load to setUserVisibleHint. The two methods share
 * viewCreated and lazyLoaded to decide who loads, and subclasses call loadFinish after each
 * request to hide the progress indicators.
 */
package com.landanor.linkservice.ui.work.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import com.google.gson.JsonObject
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.landanor.linkservice.R
import com.landanor.linkservice.ui.base.AbstractRecyclerViewAdapter
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder
import com.landanor.linkservice.ui.base.KtBaseFragment
import com.landanor.linkservice.ui.base.SmartListFragment
import com.landanor.linkservice.utils.addLargeDecoration
import com.landanor.linkservice.utils.requireView

abstract class BaseWorkFragment : KtBaseFragment() {
    /**
     * Cleared in onDestroyView, so setUserVisibleHint never looks up views while no view exists.
     */
    private var viewCreated = false // RecyclerView 初始化状态
    /**
     * Never reset, so with lazy loading the visibility-driven first load runs once per fragment
     * instance.
     */
    private var lazyLoaded = false // 数据加载状态
    private var lazyLoad = false

    /**
     * The child is created on the first read of contentFragment, which needs childFragmentManager,
     * so it must not be read before the fragment is attached.
     */
    private val contentFragmentLazy: Lazy<SmartListFragment<JsonObject>> = lazy(ContentFragmentInitializer())

    /**
     * SmartListFragment 初始化器，线程安全
     */
    private inner class ContentFragmentInitializer : () -> SmartListFragment<JsonObject> {
        override fun invoke(): SmartListFragment<JsonObject> {
            return createContentFragment()
        }

        private fun createContentFragment(): SmartListFragment<JsonObject> {
            // The subclass's simple class name serves as both the lookup tag and the replace tag,
            // so a child restored by the manager is reused rather than stacked with a second one.
            val fragment: SmartListFragment<JsonObject> = childFragmentManager.findFragmentByTag(this@BaseWorkFragment.javaClass.simpleName) as SmartListFragment<JsonObject>? ?: SmartListFragment()
            fragment.addLargeDecoration(activity)
            // Pull-to-refresh passes true and load-more passes false, and refreshContent treats
            // these as restart-from-first-page versus next-page.
            fragment.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
                override fun onRefresh(refreshLayout: RefreshLayout) {
                    refreshContent(true)
                }

                override fun onLoadMore(refreshLayout: RefreshLayout) {
                    refreshContent(false)
                }
            })
            // The commit is asynchronous, so the child's own view may not exist yet when this
            // returns.
            childFragmentManager
                    .beginTransaction()
                    .replace(R.id.fl_container, fragment, this@BaseWorkFragment.javaClass.simpleName)
                    .commit()
            return fragment
        }
    }

    protected val contentFragment: SmartListFragment<JsonObject>
        get() = contentFragmentLazy.value

    protected abstract fun generateAdapter(): AbstractRecyclerViewAdapter<JsonObject, out AbstractRecyclerViewHolder<JsonObject>>

    // 数据源
    protected var adapter: AbstractRecyclerViewAdapter<JsonObject, out AbstractRecyclerViewHolder<JsonObject>>? = null

    protected var isRefresh = true // 刷新标识
    protected var mPageId = 1 // 分页请求页数
    protected var params: MutableMap<String, Any> = HashMap() // 请求参数
    protected var queryAssociate = false
    protected var forMessage = false

    /**
     * Uses view!!, so it may only be called while this fragment's view exists; otherwise it
     * throws.
     */
    protected fun loadFinish() {
        dismissProgressDialog()
        val pBar = view!!.findViewById<ProgressBar>(R.id.iv_progress)
        if (pBar.visibility == View.VISIBLE) {
            view!!.findViewById<View>(R.id.iv_progress).visibility = View.GONE
        }
        // Inside run the receiver is the child, so this calls the child's loadFinish, not this
        // method again.
        contentFragment.run {
            loadFinish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // A missing key reads as false, so a fragment without arguments loads eagerly and
            // queries without association.
            queryAssociate = arguments!!.getBoolean("associate", false)
            forMessage = arguments!!.getBoolean("forMessage", false)
            lazyLoad = arguments!!.getBoolean("isLazyLoad", false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_work_recycler_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewCreated = true
        // A new adapter is generated for every view creation and given to the same child.
        adapter = generateAdapter()
        adapter?.run {
            contentFragment.setListAdapter(this)
        }
        // Every request through params carries a page size of 10; subclasses add the page id.
        params["pageSize"] = 10
        if (queryAssociate) {
            // The dialog is dismissed in loadFinish.
            showProgressDialog()
        }
        // Without lazy loading, data is fetched as soon as the view exists; a lazy page that is
        // already visible and not yet loaded is fetched here too.
        if (!lazyLoad || (userVisibleHint && !lazyLoaded)) {
            val pBar = requireView().findViewById<ProgressBar>(R.id.iv_progress)
            if (pBar.visibility == View.GONE) {
                requireView().findViewById<View>(R.id.iv_progress).visibility = View.VISIBLE
            }
            // isRefresh starts as true, so the first load is a refresh from page one.
            refreshContent(isRefresh)
            lazyLoaded = true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCreated = false
    }

    /**
     * Implementations should end in loadFinish so the progress bar and the child's refresh state
     * are cleared.
     */
    protected abstract fun refreshContent(isRefresh: Boolean)

    /**
     * Loads at most once, and only when lazy loading is on, the view is already created and the
     * page is now visible; a visibility hint before onViewCreated is handled by onViewCreated.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (lazyLoad && viewCreated && isVisibleToUser && !lazyLoaded) {
            val pBar = requireView().findViewById<ProgressBar>(R.id.iv_progress)
            if (pBar.visibility == View.GONE) {
                requireView().findViewById<View>(R.id.iv_progress).visibility = View.VISIBLE
            }
            refreshContent(isRefresh)
            lazyLoaded = true
        }
    }
}

/*
 * Shows a paged, pull-to-refresh list of announcements and opens a detail screen when one is
 * tapped. On create the activity lays out its view, titles the bar, gives its adapter to a list
 * fragment placed in fl_container, and starts a first refresh behind a progress dialog. Each
 * refresh or load-more asks queryAnnounces for page pageIndex with a page size of 10 on the io
 * scheduler, and hands the result back to the fragment on the main thread. The pageIndex field is
 * the only state shared between these requests.
 */
package com.landanor.linkservice.ui.announce

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.Announce
import com.landanor.linkservice.pojo.http.ResponseListData
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.ui.base.AbstractRecyclerViewAdapter
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.base.SmartListFragment
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.utils.addLargeDecoration
import com.landanor.linkservice.view.ImageRecyclerView
import com.landanor.linkservice.view.TitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AnnounceActivity : KtBaseActivity() {

    /**
     * Built on first access: a fragment already held under the "Announce" tag, such as one the
     * fragment manager restored, is reused instead of creating a second one, and the replace is
     * committed either way. Because the replace targets fl_container, this must not be touched
     * before setContentView in onCreate.
     */
    private val contentFragment: SmartListFragment<Announce> by lazy {
        val tag = "Announce"
        val fragment = supportFragmentManager.findFragmentByTag(tag)
        val resultFragment = if (fragment != null) {
            fragment as SmartListFragment<Announce>
        } else {
            SmartListFragment<Announce>()
        }
        supportFragmentManager.beginTransaction().replace(R.id.fl_container, resultFragment, tag).commit()
        resultFragment
    }

    private val adapter = AnnounceAdapter()

    /**
     * Next page to request, starting at 1; refresh resets it and a non-empty result advances it.
     */
    private var pageIndex = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_announce)
        setupTitleBar()
        setupContent()
    }

    private fun setupTitleBar() {
        findViewById<TitleBar>(R.id.title_bar).setTitle(R.string.announce_title)
    }

    private fun setupContent() {
        contentFragment.setListAdapter(adapter)
        contentFragment.addLargeDecoration(this)
        contentFragment.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                loadAnnounces(false)
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                loadAnnounces(true)
            }
        })

        // The dialog is shown only for this first load; pull gestures later go through the
        // listener above without it.
        showProgressDialog()
        loadAnnounces(true)
    }

    private fun loadAnnounces(refresh: Boolean) {
        if (refresh) pageIndex = 1
        // Example: a refresh returning 10 items sets pageIndex from 1 to 2; a load-more that then
        // returns an empty list leaves it at 2, so the next load-more asks for page 2 again.
        AppClient.apiStore.queryAnnounces(pageIndex, 10)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<ResponseListData<Announce>>(this) {
                    override fun onResult(model: ResponseListData<Announce>?) {
                        // The refresh flag goes to the fragment with the list, which may be null
                        // when the body is null.
                        contentFragment.loadSuccess(model?.list, refresh)
                        // only advance to the next page when this one returned items
                        if (model != null && !model.list.isEmpty()) {
                            pageIndex++
                        }
                    }

                    override fun onError(e: Throwable) {
                        // The base handling runs first, then the fragment is told the load failed.
                        super.onError(e)
                        contentFragment.loadError()
                    }

                    // Both the dialog and the fragment's loading state are closed here, so this
                    // covers refresh, load-more and the first load alike.
                    override fun onFinish() {
                        dismissProgressDialog()
                        contentFragment.loadFinish()
                    }
                })
    }

    /**
     * Inner so that its holders can call getItem on this adapter and start the detail screen with
     * the activity's context.
     */
    private inner class AnnounceAdapter : AbstractRecyclerViewAdapter<Announce, AbstractRecyclerViewHolder<Announce>>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractRecyclerViewHolder<Announce> {
            return createItemHolder(parent, viewType)
        }

        fun createItemHolder(parent: ViewGroup, viewType: Int): AnnounceViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_announce, parent, false)
            return AnnounceViewHolder(view)
        }

        inner class AnnounceViewHolder(itemView: View) : AbstractRecyclerViewHolder<Announce>(itemView) {
            private val titleView: TextView = itemView.findViewById(R.id.tv_announce_title)
            private val dateView: TextView = itemView.findViewById(R.id.tv_announce_date)
            private val contentView: TextView = itemView.findViewById(R.id.tv_announce_content)
            private val imagesView: ImageRecyclerView = itemView.findViewById(R.id.gv_images)

            init {
                // The item is looked up at click time by adapterPosition rather than captured at
                // bind time, so a recycled holder opens the announcement it currently shows.
                itemView.setOnClickListener { v ->
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    val announce = getItem(adapterPosition) as Announce
                    AnnounceDetailActivity.start(v.context, announce.noticeId)
                }
            }

            fun bindAnnounce(item: Announce) {
                ViewUtils.textView(titleView, item.noticeTitle)
                ViewUtils.textView(dateView, TimeUtils.getFormattedTime(item.createTime))
                // Set on every bind so the list only previews the content at five lines; the
                // detail screen shows the full text.
                contentView.maxLines = 5
                ViewUtils.textView(contentView, item.content)
                imagesView.attachImages(item.getImagesData(), maxCount = 3)
            }

            /**
             * The cast throws ClassCastException if the adapter holds anything other than
             * Announce.
             */
            override fun bindData(data: Announce) {
                data as Announce
                bindAnnounce(data)
            }
        }
    }

    companion object {

        fun start(context: Context) {
            val intent = Intent(context, AnnounceActivity::class.java)
            context.startActivity(intent)
        }
    }
}

/*
 * Lists past salary slips page by page inside a SmartListFragment, whose refresh and load-more
 * gestures drive loadPage. A refresh resets pageNumber to 1 and load-more advances it. Each
 * request fetches pageSize items off the main thread and hands the list to the fragment with the
 * refresh flag. Tapping a row opens SalaryActivity with that slip's id. Like SalaryActivity, this
 * screen listens on the bus for SalaryCloseEvent, so closing a slip opened from here also finishes
 * the history.
 */
package com.landanor.linkservice.ui.salary

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.hwangjr.rxbus.annotation.Subscribe
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.Salary
import com.landanor.linkservice.pojo.http.ResponseListData
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.SalaryCloseEvent
import com.landanor.linkservice.ui.base.AbstractRecyclerViewAdapter
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.base.SmartListFragment
import com.landanor.linkservice.utils.DigitUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_salary_history.*
import java.text.SimpleDateFormat
import java.util.Locale

class SalaryHistoryActivity : KtBaseActivity() {
    companion object {
        fun start(context: Context) {
            val intent = Intent(context, SalaryHistoryActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Created once per activity and handed to the list fragment, which displays its rows.
     */
    private val adapter = HistoryAdapter()
    private var listFragment: SmartListFragment<Salary>? = null
    /**
     * Pages are 1-based; this holds the last page loaded successfully.
     */
    private var pageNumber = 1
    private val pageSize = 10

    /**
     * Finishes when a slip's close action posts the event, returning past the history list as
     * well.
     */
    @Subscribe
    fun onCloseEvent(event: SalaryCloseEvent) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_salary_history)

        MainRxBus.get().register(this)

        setupTitle()
        setupListFragment(savedInstanceState)

        // The progress dialog is shown only for the first load; onFinish dismisses it after every
        // request.
        showProgressDialog()
        loadPage(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        MainRxBus.get().unregister(this)
    }

    private fun setupTitle() {
        title_bar.setTitle(R.string.salary_history)
    }

    private fun setupListFragment(savedInstanceState: Bundle?) {
        // After recreation, the fragment manager has already restored the fragment under the
        // "content" tag, so it is looked up rather than added a second time; on first creation a
        // new one replaces the container's content.
        listFragment = savedInstanceState?.let {
            supportFragmentManager.findFragmentByTag("content") as SmartListFragment<Salary>
        } ?: SmartListFragment<Salary>().also {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fl_salary_history_container, it, "content")
                    .commit()
        }
        // Adapter and listener are attached on both paths, so a restored fragment is wired to this
        // instance's adapter and loader.
        listFragment?.let {
            it.setListAdapter(adapter)
            it.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
                override fun onLoadMore(refreshLayout: RefreshLayout) =
                        loadPage(false)

                override fun onRefresh(refreshLayout: RefreshLayout) =
                        loadPage(true)
            })
        }
    }

    /**
     * For example, after the first load requests page 1, two load-mores request pages 2 and 3, and
     * a refresh goes back to page 1.
     */
    private fun loadPage(refresh: Boolean) {
        val page = if (refresh) 1 else pageNumber + 1
        AppClient.apiStore.queryHistorySalary(page, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<ResponseListData<Salary>>(this) {
                    // Runs at the end of every request, ending both the first-load dialog and the
                    // fragment's loading state.
                    override fun onFinish() {
                        super.onFinish()
                        dismissProgressDialog()
                        listFragment?.loadFinish()
                    }

                    override fun onResult(model: ResponseListData<Salary>?) {
                        // The refresh flag tells the fragment whether this page starts the list; a
                        // null model passes a null list.
                        pageNumber = page
                        listFragment?.loadSuccess(model?.list, refresh)
                    }

                })
    }

    private class HistoryAdapter : AbstractRecyclerViewAdapter<Salary, AbstractRecyclerViewHolder<Salary>>() {
        override fun onCreateViewHolder(group: ViewGroup, i: Int): AbstractRecyclerViewHolder<Salary> =
                HistoryViewHolder(LayoutInflater.from(group.context)
                        .inflate(R.layout.item_salary_history, group, false))

        inner class HistoryViewHolder(itemView: View) : AbstractRecyclerViewHolder<Salary>(itemView) {
            private val titleView = itemView.findViewById<TextView>(R.id.tv_item_salary_title)
            private val dateView = itemView.findViewById<TextView>(R.id.tv_item_salary_date)
            private val amountView = itemView.findViewById<TextView>(R.id.tv_item_salary_amount)
            // Formats pay times as year-month-day hours:minutes in the device's default locale;
            // each holder keeps its own formatter.
            private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

            init {
                // adapterPosition is read at click time, so the click uses the row's current item,
                // not the one bound at creation.
                itemView.setOnClickListener {
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    SalaryActivity.start(it.context, getItem(adapterPosition).salaryId)
                }
            }

            // The cast requires every item in the adapter to be a Salary.
            override fun bindData(data: Salary) = bindItem(data as Salary)

            private fun bindItem(item: Salary) {
                titleView.text = item.title
                dateView.text = dateFormat.format(item.payTime)
                amountView.text = DigitUtil.format(item.pay)
            }
        }
    }
}

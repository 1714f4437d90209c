/*
 * Shows the signed-in user's KPI score records as a list and opens an assessment screen when a row
 * is tapped. A child SmartListFragment holds the list; it is created and committed on first
 * access, which happens in onViewCreated, where refresh is disabled and the adapter attached.
 * onResume then calls loadRecords, so the data is fetched again on every resume. The request runs
 * on the io scheduler, and its results, errors and completion are passed on the main thread to the
 * child's loadSuccess, loadError and loadFinish.
 */
package com.landanor.linkservice.ui.kpi

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.KpiRecord
import com.landanor.linkservice.pojo.http.ResponseListData
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.ui.base.AbstractRecyclerViewAdapter
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder
import com.landanor.linkservice.ui.base.KtBaseFragment
import com.landanor.linkservice.ui.base.SmartListFragment

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * KPI评分记录列表
 *
 */
class KpiScoreRecordFragment : KtBaseFragment() {


    /**
     * Used as the tag for the child fragment's transaction.
     */
    private val tag = KpiScoreRecordFragment::class.java.name

    /**
     * Lazy, so the replace transaction is committed once, on first access. That access must come
     * after onCreateView has inflated the layout that holds fl_kpi_record_container.
     */
    private val contentFragmentLazy = lazy<SmartListFragment<KpiRecord>> {
        SmartListFragment<KpiRecord>().also {
            childFragmentManager.beginTransaction()
                    .replace(R.id.fl_kpi_record_container, it, tag)
                    .commit()
        }
    }

    private val contentFragment by contentFragmentLazy

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_kpi_score_record, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Runs after onViewCreated, so the child list already has its adapter when results arrive.
        // Coming back from the assessment screen reloads the list.
        loadRecords()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both flags are passed as false, so loading here is driven only by loadRecords from
        // onResume.
        contentFragment.enableRefresh(false,false)
        contentFragment.setListAdapter(KpiRecordAdapter())
    }

    private fun loadRecords() {
        // The query runs on the io scheduler, and the callbacks are delivered on the main thread
        // because they update the child list.
        AppClient.apiStore.queryKpiRecord()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<ResponseListData<KpiRecord>>(this) {
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        contentFragment.loadError()
                    }

                    override fun onFinish() {
                        super.onFinish()
                        contentFragment.loadFinish()
                    }

                    override fun onResult(model: ResponseListData<KpiRecord>?) {
                        // The list may be null when the response model is null; it is passed
                        // through unchanged with the second argument set to true.
                        contentFragment.loadSuccess(model?.list, true)
                    }
                })
    }

    companion object {
        fun newInstance(): KpiScoreRecordFragment {
            return KpiScoreRecordFragment()
        }
    }

    /**
     * Binds KpiRecord rows through KpiRecordViewHolder; onCreateViewHolder delegates to
     * createItemViewHolder.
     */
    private class KpiRecordAdapter : AbstractRecyclerViewAdapter<KpiRecord, AbstractRecyclerViewHolder<KpiRecord>>() {

        fun createItemViewHolder(parent: ViewGroup, viewType: Int): AbstractRecyclerViewHolder<KpiRecord> {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_kpi_score_record, parent, false)
            return KpiRecordViewHolder(v)
        }

        private inner class KpiRecordViewHolder(itemView: View) : AbstractRecyclerViewHolder<KpiRecord>(itemView) {
            init {
                itemView.setOnClickListener {
                    // A holder that has been removed, or whose data is waiting for layout, reports
                    // NO_POSITION; the tap is ignored rather than calling getItem with -1.
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    AssessmentStaffActivity.start(it.context,(getItem(adapterPosition) as KpiRecord).achievementSettingId)
                }
            }

            fun bindRecord(item: KpiRecord) {
                itemView.findViewById<TextView>(R.id.tv_name).text = item.achievementName

                // INVISIBLE keeps the status view's space, so completed rows hide the label
                // without shifting the row layout.
                itemView.findViewById<TextView>(R.id.tv_status).visibility = if (item.completed) View.INVISIBLE else View.VISIBLE

            }

            override fun bindData(data: KpiRecord) {
                bindRecord(data as KpiRecord)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractRecyclerViewHolder<KpiRecord> {
            return createItemViewHolder(parent, viewType)
        }
    }
}

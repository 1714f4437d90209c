/*
 * Shows a paged KPI ranking list with a filter bar above it. onCreate puts the user id into the
 * shared queryParams map. onViewCreated wires the filter click, sets up the child list, then loads
 * the default filters, and the first ranking refresh starts only from that filter callback. Every
 * request goes through loadRanks, which changes the page number in queryParams before calling the
 * API and writes the last rank back into it afterwards. The filter screen returns through
 * onActivityResult, which replaces filterParams and the query fields and reloads from page one.
 */
package com.landanor.linkservice.ui.kpi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.Department
import com.landanor.linkservice.pojo.KpiAchievement
import com.landanor.linkservice.pojo.KpiRecord
import com.landanor.linkservice.pojo.http.ResponseListData
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.ui.base.AbstractRecyclerViewAdapter
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder
import com.landanor.linkservice.ui.base.KtBaseFragment
import com.landanor.linkservice.ui.base.SmartListFragment
import com.landanor.linkservice.utils.addDefaultDecoration
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.landanor.linkservice.utils.requireView

class KpiRankFragment : KtBaseFragment() {

    /**
     * On first access this creates the child list fragment and commits a replace into
     * fl_rank_container, so the first access must come after the view exists; setupRefreshAndList
     * in onViewCreated is that first access.
     */
    private val contentFragment: SmartListFragment<KpiAchievement> by lazy {
        val fragment = SmartListFragment<KpiAchievement>()
        childFragmentManager.beginTransaction().replace(R.id.fl_rank_container, fragment, "ranks")
                .commit()
        fragment
    }

    /**
     * The request parameters sent with every ranking query, changed in place by each step: userId,
     * the filter fields, pageId and pageSize, and lastRankingNum.
     */
    private val queryParams = mutableMapOf<String, Any>()

    /**
     * The starting state handed to the filter screen; it is replaced wholesale by the extras that
     * screen returns.
     */
    private var filterParams:Bundle = Bundle()



    /**
     * A refresh resets to page 1, and a load-more moves pageId forward before the request. If a
     * load-more fails, pageId is moved back so the same page is asked for again: page 3 fails,
     * pageId returns to 2, and the next load-more asks for 3 again.
     */
    private fun loadRanks(refresh: Boolean) {
        setPageParams(refresh)
        AppClient.apiStore.queryKpiRanks(queryParams)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<ResponseListData<KpiAchievement>>(this) {
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        if (!refresh) {
                            // A failed refresh needs no rollback because pageId is 1 either way.
                            queryParams["pageId"] = queryParams["pageId"] as Int - 1
                        }
                        contentFragment.loadError()
                    }

                    // Ends the refresh or load-more indicator whether the request succeeded or
                    // failed.
                    override fun onFinish() {
                        super.onFinish()
                        contentFragment.loadFinish()
                    }

                    override fun onResult(model: ResponseListData<KpiAchievement>?) {
                        if (model != null) {
                            val list = model.list
                            // Only a non-empty page updates lastRankingNum, so an empty page
                            // leaves the previous value in place.
                            if (list != null && list.isNotEmpty()) {
                                // the rank of the last loaded entry is sent with the next page request
                                queryParams["lastRankingNum"] = list.last()?.achievementUser!!.rankingNum
                            }
                        }
                        // The list may be null when model is null; refresh tells the list whether
                        // to replace its items or append to them.
                        contentFragment.loadSuccess(model?.list, refresh)
                    }
                })
    }

    /**
     * The department is filled in at once from the stored user info, but the assessment period
     * comes from the last-assessment request. The first ranking load starts only when that request
     * returns a non-null record, so the list stays empty otherwise.
     */
    private fun loadFilterDefaults() {
        val userInfo = AuthManager.getUserInfo(requireContext())
        val department = userInfo.department
        if (department != null) {
            requireView().findViewById<TextView>(R.id.tv_filter_department).text = department.departmentName
            queryParams["departmentId"] = department.departmentId
            filterParams.putParcelable("department",department)
        }
        AppClient.apiStore.queryKpiLastAssess()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<KpiRecord>(this) {
                    override fun onResult(model: KpiRecord?) {
                        if (model != null) {
                            // Removes the literal "考核" from the assessment name before showing it
                            // as the period label.
                            requireView().findViewById<TextView>(R.id.tv_filter_date).text = model.achievementName.replace("考核", "")
                            // The year is stored as a String, the same type the filter screen
                            // returns through getStringExtra.
                            queryParams["achievementYear"] = model.achievementYear.toString()
                            queryParams["achievementTimeType"] = model.achievementTimeType
                            queryParams["detailTime"] = model.detailTime
                            filterParams.putString("achievementYear",model.achievementYear.toString())
                            filterParams.putString("achievementTimeType",model.achievementTimeType)
                            filterParams.putString("detailTime",model.detailTime)
                            loadRanks(true)
                        }
                    }
                })
    }

    /**
     * pageSize is set only on refresh and stays in the map for the pages after it.
     */
    private fun setPageParams(refresh: Boolean) {
        if (refresh) {
            queryParams["pageId"] = 1
            queryParams["pageSize"] = 10
        } else {
            // A load-more needs a refresh to have set pageId first; otherwise the cast of the
            // missing value throws.
            queryParams["pageId"] = queryParams["pageId"] as Int + 1
        }
    }

    private fun bindFilterClick() {
        requireView().findViewById<ConstraintLayout>(R.id.cl_filter).setOnClickListener {
            // The request code 1001 is the one onActivityResult checks for.
            RankFilterActivity.startForResult(this@KpiRankFragment,filterParams,1001)
        }
    }

    private fun setupRefreshAndList() {

        // Pull-to-refresh reloads from page 1, and load-more fetches the next page.
        contentFragment.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                loadRanks(true)
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                loadRanks(false)
            }
        })

        contentFragment.addDefaultDecoration(context)
        contentFragment.setListAdapter(RankAdapter())
    }



    /**
     * Only RESULT_OK with request code 1001 and non-null data is handled. The returned extras must
     * hold a department parcelable and the three period strings, because the !! calls throw if any
     * string is missing. The "time" extra is used only as the date label.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1001 && data != null) {
                val bundle = data.extras
                filterParams = bundle
                val department = data.getParcelableExtra<Department>("department")
                queryParams["departmentId"] = department.departmentId
                queryParams["achievementYear"] = data.getStringExtra("achievementYear")!!
                queryParams["achievementTimeType"] = data.getStringExtra("achievementTimeType")!!
                queryParams["detailTime"] = data.getStringExtra("detailTime")!!
                requireView().findViewById<TextView>(R.id.tv_filter_date).text = data.getStringExtra("time")
                requireView().findViewById<TextView>(R.id.tv_filter_department).text = department.departmentName
                loadRanks(true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val userInfo = AuthManager.getUserInfo(requireContext())
        // Throws if the stored user info has no userId, because every ranking query needs it.
        queryParams["userId"] = userInfo.userId!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_kpi_rank, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The list must be set up before loadFilterDefaults, because that call's callback leads to
     * loadRanks, which feeds results into contentFragment.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindFilterClick()
        setupRefreshAndList()
        loadFilterDefaults()
    }


    private class RankAdapter : AbstractRecyclerViewAdapter<KpiAchievement, AbstractRecyclerViewHolder<KpiAchievement>>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractRecyclerViewHolder<KpiAchievement> {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_kpi_rank, parent, false)
            return RankViewHolder(view)
        }

        private inner class RankViewHolder(itemView: View) : AbstractRecyclerViewHolder<KpiAchievement>(itemView) {
            init {
                // Read once per holder when it is created, then compared on each click to tell
                // whether the clicked entry belongs to the current user.
                val userId = AuthManager.getUserInfo(itemView.context).userId
                itemView.setOnClickListener { view ->
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    val kpiAchievement = getItem(adapterPosition) as KpiAchievement
                    // Only entries with a valid general score open AssessmentActivity; any other
                    // entry only shows a short toast.
                    val valid = kpiAchievement.achievementUser.isGeneralScoreValid()
                    if (valid) {
                        AssessmentActivity.start(view.context,getItem(adapterPosition) as KpiAchievement,userId == kpiAchievement.userModel.userId)
                    } else {
                        val toast = Toast.makeText(view.context, "无权操作", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
            }

            /**
             * Ranks 1 to 3 show a badge drawable with empty text, and any other rank shows its
             * number. Other ranks also clear the background, because holders are recycled and one
             * that showed rank 1 would otherwise keep its badge.
             */
            private fun setRankBadge(num: Int) {
                when (num) {
                    1 -> {
                        itemView.findViewById<TextView>(R.id.tv_rank).setText("")
                        itemView.findViewById<TextView>(R.id.tv_rank).setBackgroundResource(R.drawable.rank_1)
                    }
                    2 -> {
                        itemView.findViewById<TextView>(R.id.tv_rank).setText("")
                        itemView.findViewById<TextView>(R.id.tv_rank).setBackgroundResource(R.drawable.rank_2)
                    }
                    3 -> {
                        itemView.findViewById<TextView>(R.id.tv_rank).setText("")
                        itemView.findViewById<TextView>(R.id.tv_rank).setBackgroundResource(R.drawable.rank_3)
                    }
                    else -> {
                        itemView.findViewById<TextView>(R.id.tv_rank).setText("$num")
                        itemView.findViewById<TextView>(R.id.tv_rank).setBackground(null)
                    }
                }
            }

            fun bindItem(kpiAchievement: KpiAchievement) {
                setRankBadge(kpiAchievement.achievementUser.rankingNum)
                itemView.findViewById<TextView>(R.id.tv_name).setText(kpiAchievement.userModel.name)
                // The tv_department view is filled with the user's position field.
                itemView.findViewById<TextView>(R.id.tv_department).setText(kpiAchievement.userModel.position)
                itemView.findViewById<TextView>(R.id.tv_score).setText(kpiAchievement.achievementUser.getFormatGeneralScore())
            }

            /**
             * Passes each item on to bindItem.
             */
            override fun bindData(data: KpiAchievement) {
                bindItem(data as KpiAchievement)
            }
        }
    }

    companion object {
        /**
         * Takes no arguments; all state comes from the stored user info and the filter screen.
         */
        fun newInstance(): KpiRankFragment {
            val fragment = KpiRankFragment()

            return fragment
        }
    }

}

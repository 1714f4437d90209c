/*
 * Shows the KPI assessment staff screen: the signed-in user's own self-assessment card, and below
 * it subordinates' achievements, each tied to a department header item. onCreate sets the title
 * and builds the list and its FlexibleAdapter. Every onResume then fires two independent requests,
 * both keyed by the user id and the achievementSettingId extra, and handles their results on the
 * main thread. Tapping the self card or a subordinate row opens AssessmentActivity; a subordinate
 * row opens it only once that employee has completed their self-assessment.
 */
package com.landanor.linkservice.ui.kpi

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.KpiAchievement
import com.landanor.linkservice.pojo.SubordinateList
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.utils.addDefaultDecoration
import com.landanor.linkservice.view.TitleBar

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.AbstractHeaderItem
import eu.davidea.flexibleadapter.items.AbstractSectionableItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.internals.AnkoInternals

class AssessmentStaffActivity : KtBaseActivity() {
    companion object {
        fun start(
            context: Context,
            achievementSettingId: Int
        ) {
            // Stores the id under the extra key "achievementSettingId", which both loaders read
            // back with -1 as the "absent" value, so the two key strings must stay identical.
            context.startActivity(AnkoInternals.createIntent(context, AssessmentStaffActivity::class.java, arrayOf("achievementSettingId" to achievementSettingId)))
        }
    }

    /**
     * Assigned in setupViews, which onCreate runs before onResume starts any request, so the
     * result callbacks find it set.
     */
    private var adapter:FlexibleAdapter<AbstractFlexibleItem<*>>?=null

    private fun initTitle() {
        val titleBar = findViewById<TitleBar>(R.id.title_bar)
        titleBar.setTitle("考评人员")
    }

    private fun loadSelfAssessment(){
        val userId = AuthManager.getUserInfo(this).userId
        val achievementSettingId = intent.getIntExtra("achievementSettingId", -1)
        // A missing extra reads as -1, and no request is sent; the self section keeps whatever
        // visibility it already had.
        if (achievementSettingId == -1) {
            return
        }

        AppClient.apiStore
            .queryKpiSelfAssessment(userId, achievementSettingId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object :SilenceApiCallback<KpiAchievement>(this){
                override fun onResult(model: KpiAchievement?) {
                    model?.let {
                        // needTodo alone decides whether the title and card show. When it is true,
                        // the card also receives the model, so the click listener from setupViews
                        // can read it back through getData.
                        if (model.achievementUser.needTodo) {
                            findViewById<TextView>(R.id.tv_self_assessment_title).visibility=View.VISIBLE
                            findViewById<ItemStaffView>(R.id.isv_self_assessment).visibility=View.VISIBLE
                            findViewById<ItemStaffView>(R.id.isv_self_assessment).applyData(model)
                        } else {
                            findViewById<TextView>(R.id.tv_self_assessment_title).visibility=View.GONE
                            findViewById<ItemStaffView>(R.id.isv_self_assessment).visibility=View.GONE
                        }
                    }
                }

            })


    }

    private fun loadSubAssessments() {
        val userId = AuthManager.getUserInfo(this).userId
        val achievementSettingId = intent.getIntExtra("achievementSettingId", -1)
        if (achievementSettingId == -1) {
            return
        }
        AppClient.apiStore
            .queryKpiSubAssessments(userId, achievementSettingId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<List<SubordinateList>>(this) {
                override fun onResult(model: List<SubordinateList>?) {
                    val itemList:MutableList<AchievementItem> = mutableListOf()
                    // Flattens departments into one list: one header per department, shared by all
                    // its users. For example, department A with 2 users and B with 1 gives 3
                    // items, and the first two reference the same A header.
                    model?.forEach {listData->
                        val departmentHeader = DepartmentHeaderItem(listData.departmentName)

                        listData.userAchievementList.forEach {
                            itemList.add(AchievementItem(departmentHeader,it))
                        }
                    }

                    // With no items the title becomes INVISIBLE, which keeps its layout space. The
                    // adapter is emptied before the early return.
                    if (itemList.isEmpty()) {
                        findViewById<TextView>(R.id.tv_leader_assessment_title).visibility=View.INVISIBLE
                        adapter?.updateDataSet(itemList.toList())
                        return
                    }
                    findViewById<TextView>(R.id.tv_leader_assessment_title).visibility=View.VISIBLE
                    // toList passes a read-only copy rather than the mutable builder list.
                    adapter?.updateDataSet(itemList.toList())
                }


            })
    }

    private fun setupViews(){
        findViewById<RecyclerView>(R.id.rv_leader_assess).layoutManager=SmoothScrollLinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_leader_assess).addDefaultDecoration(this)
        // The listener always returns false; real row handling lives in
        // AchievementViewHolder.onClick.
        adapter= FlexibleAdapter(emptyList(),NoopItemClickListener)
        findViewById<RecyclerView>(R.id.rv_leader_assess).adapter=adapter
        // The self card opens AssessmentActivity with true, while subordinate rows pass false. The
        // data comes from the last applyData call in loadSelfAssessment.
        findViewById<ItemStaffView>(R.id.isv_self_assessment).setOnClickListener {
            AssessmentActivity.start(it.context,
                findViewById<ItemStaffView>(R.id.isv_self_assessment).data, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kpi_assessment_staff)
        initTitle()
        setupViews()
    }

    /**
     * Loading here rather than in onCreate refreshes both sections each time the screen returns to
     * the foreground, for example after coming back from AssessmentActivity.
     */
    override fun onResume() {
        super.onResume()
        // The two requests run concurrently and touch separate views, so the order of their
        // results does not matter.
        loadSubAssessments()
        loadSelfAssessment()
    }


    /**
     * Equality and hashCode both use only departmentName, so two header instances with the same
     * name compare equal and hash alike.
     */
    private class DepartmentHeaderItem(private val departmentName:String): AbstractHeaderItem<DepartmentHeaderItem.DepartmentViewHolder>() {
        override fun equals(other: Any?): Boolean {
            return if (other is DepartmentHeaderItem) {
                departmentName==other.departmentName
            } else false
        }

        override fun getLayoutRes(): Int {
            return R.layout.item_kpi_assess_header
        }

        override fun createViewHolder(
            view: View?,
            adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?
        ): DepartmentViewHolder {
            return newViewHolder(view,adapter)
        }

        override fun bindViewHolder(
            adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
            holder: DepartmentViewHolder,
            position: Int,
            payloads: List<Any>?
        ) {
            bindHeader(adapter,holder,position,payloads)
        }

        private fun newViewHolder(view:View?, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?): DepartmentViewHolder {
            return DepartmentViewHolder(view, adapter)
        }

        private fun bindHeader(
            adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
            holder: DepartmentViewHolder,
            position: Int,
            payloads: List<Any>?
        ) {
            // Text is set only when the inflated root view is itself a TextView; any other root is
            // left untouched.
            holder.itemView.let {
                if (it is TextView) {
                    it.text=departmentName
                }
            }
        }


        override fun hashCode(): Int {
            return departmentName.hashCode()
        }

        class DepartmentViewHolder(itemView: View?, adapter: FlexibleAdapter<*>?) : FlexibleViewHolder(itemView, adapter)
    }


    private class AchievementItem(header: DepartmentHeaderItem, private val achievement: KpiAchievement):
        AbstractSectionableItem<AchievementItem.AchievementViewHolder, DepartmentHeaderItem>(header) {
        /**
         * Uses identity equality, so two items with identical achievement data still count as
         * distinct entries. The inherited hashCode below stays consistent with this.
         */
        override fun equals(other: Any?) = this === other

        override fun hashCode() = super.hashCode()

        override fun getLayoutRes(): Int {
            return R.layout.item_kpi_assess
        }

        override fun createViewHolder(
            view: View?,
            adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?
        ): AchievementViewHolder {
            return newViewHolder(view,adapter)
        }

        override fun bindViewHolder(
            adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
            holder: AchievementViewHolder,
            position: Int,
            payloads: List<Any>?
        ) {
            bindAchievement(adapter,holder,position,payloads)
        }

        private fun newViewHolder(view:View?, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?): AchievementViewHolder {
            return AchievementViewHolder(view, adapter)
        }

        /**
         * Binding works only when the row root is an ItemStaffView. Its applyData stores the
         * achievement that the view holder's onClick later reads back.
         */
        private fun bindAchievement(adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>, holder: AchievementViewHolder, position: Int, payloads: List<Any>?) {
            holder.itemView.let {
                if (it is ItemStaffView) {
                    it.applyData(achievement)
                }
            }
        }


        class AchievementViewHolder(itemView: View?, adapter: FlexibleAdapter<*>?) : FlexibleViewHolder(itemView, adapter) {
            override fun onClick(view: View) {
               // Runs the base handling first, which routes the tap to the adapter's listener;
               // that listener here always declines it.
               super.onClick(view)
                itemView.let {
                    if (it is ItemStaffView) {
                        // Takes the model from the view rather than from the item, so a row that
                        // never received data does nothing when tapped.
                        val achievement=it.data
                        achievement?.let {
                            // Only a completed employee self-assessment opens the detail page, in
                            // read mode (false). Otherwise a short toast says the self-assessment
                            // is not yet done.
                            if (achievement.achievementUser.employeeCompleted) {
                                AssessmentActivity.start(view.context,it,false)
                            } else {
                                Toast.makeText(view.context,"自评未完成",Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Stateless singleton shared by the adapter; it reports every click as unhandled regardless of
     * position.
     */
    private object NoopItemClickListener: FlexibleAdapter.OnItemClickListener {
        override fun onItemClick(view: View?, position: Int): Boolean {
            return false
        }

    }
}

/*
 * Shows work items in one of two modes: a tabbed pager of seven per-category child fragments, or a
 * search list that replaces the tabs once the search screen returns a non-empty filter. Search
 * results arrive as raw JSON objects whose "workType" chooses a view holder. Holder callbacks open
 * reply screens, complete or confirm tasks, or open an approval dialog that either submits pass or
 * refuse or launches a contact picker to hand the item to another approver. The id of the item
 * being acted on is parked in a per-kind field before the action so that the submit method, or
 * onActivityResult after the picker returns, can read it. Each successful action reloads the
 * search list from its first page, while reply counts are patched in place through a bus event and
 * a payload bind.
 */
package com.landanor.linkservice.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.hwangjr.rxbus.annotation.Subscribe
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.Fieldwork
import com.landanor.linkservice.pojo.http.ResponseListData
import com.landanor.linkservice.pojo.work.Apply
import com.landanor.linkservice.pojo.work.ApproveEnum
import com.landanor.linkservice.pojo.work.Journal
import com.landanor.linkservice.pojo.work.Leave
import com.landanor.linkservice.pojo.work.Loan
import com.landanor.linkservice.pojo.work.Reimburse
import com.landanor.linkservice.pojo.work.Task
import com.landanor.linkservice.pojo.work.WorkTypeEnum
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.ReplyEvent
import com.landanor.linkservice.ui.base.AbstractRecyclerViewAdapter
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder
import com.landanor.linkservice.ui.base.FragmentAdapter
import com.landanor.linkservice.ui.base.KtBaseFragment
import com.landanor.linkservice.ui.base.SmartListFragment
import com.landanor.linkservice.ui.contact.ContactActivity
import com.landanor.linkservice.ui.work.ReplyActivity
import com.landanor.linkservice.ui.work.WorkAddActivity
import com.landanor.linkservice.ui.work.WorkSearchActivity
import com.landanor.linkservice.ui.work.WorkSearchParamsData
import com.landanor.linkservice.ui.work.fragment.ApplyFragment
import com.landanor.linkservice.ui.work.fragment.FieldworkFragment
import com.landanor.linkservice.ui.work.fragment.JournalFragment
import com.landanor.linkservice.ui.work.fragment.LeaveFragment
import com.landanor.linkservice.ui.work.fragment.LoanFragment
import com.landanor.linkservice.ui.work.fragment.ReimburseFragment
import com.landanor.linkservice.ui.work.fragment.TaskFragment
import com.landanor.linkservice.ui.work.fragment.WorkFragmentFactory
import com.landanor.linkservice.ui.work.holder.ApplyViewHolder
import com.landanor.linkservice.ui.work.holder.FieldworkViewHolder
import com.landanor.linkservice.ui.work.holder.JournalViewHolder
import com.landanor.linkservice.ui.work.holder.LeaveViewHolder
import com.landanor.linkservice.ui.work.holder.LoanViewHolder
import com.landanor.linkservice.ui.work.holder.ReimburseViewHolder
import com.landanor.linkservice.ui.work.holder.TaskViewHolder
import com.landanor.linkservice.utils.CustomPagerTitleView
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.utils.Utils
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.view.ApproveBottomDialog
import com.landanor.linkservice.view.RecyclerViewDivider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_work.*
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator

/**
 * 工作
 */
class WorkFragment : KtBaseFragment() {

    /**
     * Created in setupSearchList and null until then, which is why onReplySuccess and
     * exitSearchMode reach it through safe calls.
     */
    private var searchAdapter: WorkSearchAdapter? = null
    /**
     * Paging cursor: the "updateTime" of the last item of the most recent non-empty page, sent as
     * "lastTime" only when loading more.
     */
    private var lastTime = 0L

    /**
     * Id of the apply item the approval dialog last acted on. It is written just before
     * submitApplyApproval or the contact picker runs, and read by that method or by
     * onActivityResult, so it must outlive the picker round trip; a later dialog action on another
     * apply item overwrites it.
     */
    private var applyId = 0
    /**
     * Same role as applyId for loan items, read by submitLoanApproval and the loan branch of
     * onActivityResult.
     */
    private var loanId = 0
    /**
     * Same role as applyId for reimburse items, read by submitReimburseApproval and the reimburse
     * branch of onActivityResult.
     */
    private var reimburseId = 0
    /**
     * Same role as applyId for leave items, read by submitLeaveApproval and the leave branch of
     * onActivityResult.
     */
    private var leaveId = 0

    // 搜索参数设置
    private val searchParams = mutableMapOf<String, Any>()

    // 搜索分页列表
    private val searchFragment by lazy {
        // Reuses a child fragment already registered under this tag, as after the fragment manager
        // restores state, before creating a new one.
        var f = childFragmentManager.findFragmentByTag("SearchFragment") as SmartListFragment<JsonObject>?
        if (f == null) {
            f = SmartListFragment()
        }
        // The divider and listener are attached to a found instance as well as a new one, because
        // the listener closes over this WorkFragment and its loadWorkList.
        f!!.setDecoration(RecyclerViewDivider(mActivity, R.drawable.item_divider_10))
        // Pull-to-refresh asks for the first page; load-more sends the lastTime cursor from the
        // previous page.
        f!!.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                loadWorkList(false)
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                loadWorkList(true)
            }
        })
        // 保存
        childFragmentManager.beginTransaction()
            .replace(R.id.fl_search_container, f, "SearchFragment")
            .commit()
        // The first access, from setupSearchList inside onViewCreated, runs this block, so the
        // fl_search_container view already exists when the replace transaction commits.
        f
    }

    /**
     * DIARY through APPLY (0 to 6) are the view types that getItemViewType returns and that
     * onCreateViewHolder and the payload bind switch on. Their order matches the order of pages in
     * setupViewPager. The request codes tie each approver-change picker launch to its branch in
     * onActivityResult.
     */
    companion object {

        /**
         * 日志
         */
        const val DIARY = 0

        /**
         * 任务
         */
        const val TASK = 1

        /**
         * 借款
         */
        const val LOAN = 2

        /**
         * 报销
         */
        const val REIMBURSE = 3

        /**
         * 外勤
         */
        const val FIELDWORK = 4

        /**
         * 请假
         */
        const val LEAVE = 5

        /**
         * 审批
         */
        const val APPLY = 6

        /**
         * 更改审批的请求码
         */
        const val REQUEST_CODE_CHANGE_APPLY_APPROVAL = 1121

        /**
         * Request code for the reimburse approver-change picker.
         */
        const val REQUEST_CODE_CHANGE_REIMBURSE_APPROVAL = 1122

        /**
         * Request code for the leave approver-change picker.
         */
        const val REQUEST_CODE_CHANGE_LEAVE_APPROVAL = 1123

        /**
         * Request code for the loan approver-change picker.
         */
        const val REQUEST_CODE_CHANGE_LOAN_APPROVAL = 1124

        val TAG: String = WorkFragment::class.java.name

        /**
         * Takes no arguments; all state is built in onViewCreated.
         */
        fun newInstance(): WorkFragment {
            return WorkFragment()
        }
    }


    // 工作分类标题
    private val titles = ArrayList<String>()

    /**
     * True only while the search list is showing with a non-empty filter. onReplySuccess ignores
     * events while it is false, since the pager's child fragments own the rows then.
     */
    private var isSearch = false
    // 筛选参数
    private var filterParams: WorkSearchParamsData? = null

    /**
     * Only inflates. Wiring is done in onViewCreated, where the synthetic view references resolve
     * against the returned view.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_work, container, false)

        return view
    }

    /**
     * Pairs with the register call at the end of onViewCreated, so bus events stop reaching a
     * fragment whose views are gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        MainRxBus.get().unregister(this)
    }

    /**
     * Patches one row of the search list in place. For example, a row at position 3 with
     * commentNum 2 and an event carrying 3: the JSON field becomes 3, and notifyItemChanged(3,
     * "ApplyReply") goes through the payload branch of onBindViewHolder, which rewrites only the
     * reply count views.
     */
    @Subscribe
    fun onReplySuccess(event: ReplyEvent) {
        if (!isSearch) return
        // 直接更新列表
        searchAdapter?.getItem(event.position)?.remove("commentNum")
        // The old property is removed first and the new count is then added under the same key, so
        // the JSON object holds one current value.
        searchAdapter?.getItem(event.position)?.addProperty("commentNum", event.commentNum)
        // 局部刷新
        searchAdapter?.notifyItemChanged(event.position, "ApplyReply")
    }

    /**
     * Only RESULT_OK is handled. In each approver branch, the current user becomes beforeUserId,
     * and the first user the picker returned becomes afterUserId. The item id comes from the field
     * set when the dialog launched the picker.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_CHANGE_APPLY_APPROVAL -> {
                    // The picker was started in Single mode, so at most the first entry is used.
                    val users = ContactActivity.parseUsers(data)
                    // A picker that returns no user sends no request, leaving the approver
                    // unchanged.
                    if (users.isNotEmpty()) {
                        // 更改通知
                        val params = mutableMapOf<String, Any>()
                        params["applyId"] = applyId
                        params["beforeUserId"] = AuthManager.getUserInfo(mActivity).userId
                        params["afterUserId"] = users[0].userId

                        changeApplyApprover(params)
                    }
                }
                // Loan counterpart of the branch above, keyed by loanId.
                REQUEST_CODE_CHANGE_LOAN_APPROVAL -> {
                    val users = ContactActivity.parseUsers(data)
                    if (users.isNotEmpty()) {
                        // 更改通知
                        val params = mutableMapOf<String, Any>()
                        params["loanId"] = loanId
                        params["beforeUserId"] = AuthManager.getUserInfo(mActivity).userId
                        params["afterUserId"] = users[0].userId

                        changeLoanApprover(params)
                    }
                }
                // Reimburse counterpart, keyed by reimburseId.
                REQUEST_CODE_CHANGE_REIMBURSE_APPROVAL -> {
                    val users = ContactActivity.parseUsers(data)
                    if (users.isNotEmpty()) {
                        // 更改通知
                        val params = mutableMapOf<String, Any>()
                        params["reimburseId"] = reimburseId
                        params["beforeUserId"] = AuthManager.getUserInfo(mActivity).userId
                        params["afterUserId"] = users[0].userId

                        changeReimburseApprover(params)
                    }
                }
                // Leave counterpart, keyed by leaveId.
                REQUEST_CODE_CHANGE_LEAVE_APPROVAL -> {
                    val users = ContactActivity.parseUsers(data)
                    if (users.isNotEmpty()) {
                        // 更改通知
                        val params = mutableMapOf<String, Any>()
                        params["leaveId"] = leaveId
                        params["beforeUserId"] = AuthManager.getUserInfo(mActivity).userId
                        params["afterUserId"] = users[0].userId

                        changeLeaveApprover(params)
                    }
                }
                // Matches the request code passed to WorkSearchActivity.startForResult by the
                // iv_search click below; the returned intent carries the filter.
                1203 -> {
                    applyFilterParams(data)
                }
            }
        }
    }

    /**
     * setupSearchList must run here because it touches searchFragment, whose lazy block needs the
     * inflated container. Bus registration comes last, after the adapter exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupTabs()

        setupSearchList()

        iv_add.setOnClickListener {
            startActivity(Intent(mActivity, WorkAddActivity::class.java))
        }

        iv_search.setOnClickListener {
            // Passes the current filter, null when not searching, so the search screen can open
            // with the last choices.
            WorkSearchActivity.startForResult(this, 1203, filterParams)
        }

        // 注册事件
        MainRxBus.get().register(this)
    }

    /**
     * Tab i selects pager page i, so the order of the string array must match the fragment order
     * in setupViewPager. Titles are cleared before adding, so a second view creation does not
     * duplicate them.
     */
    private fun setupTabs() {
        val titleArray = resources.getStringArray(R.array.arr_work_titles)
        titles.clear()
        titles.addAll(titleArray)

        val commonNavigator = CommonNavigator(mActivity)
        commonNavigator.scrollPivotX = 0.25f
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return titles.size
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                // With MODE_EXACTLY, the indicator line is drawn at the fixed lineWidth of 15dp
                // instead of following the title width.
                indicator.mode = LinePagerIndicator.MODE_EXACTLY
                indicator.lineWidth = Utils.dpToPx(mActivity, 15f).toFloat()
                indicator.yOffset = Utils.dpToPx(context, 3f).toFloat()
                indicator.setColors(ContextCompat.getColor(mActivity, R.color.colorPrimary))
                indicator.roundRadius = resources.getDimension(R.dimen.commons_radius_small)

                return indicator
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val pagerTitleView = CustomPagerTitleView(context)
                pagerTitleView.normalColor = ContextCompat.getColor(context, R.color.color596066)
                pagerTitleView.selectedColor = ContextCompat.getColor(context, R.color.colorPrimary)
                pagerTitleView.text = titles[index]
                pagerTitleView.textSize = 14f
                pagerTitleView.setPadding(Utils.dpToPx(mActivity, 20f))

                // A title tap moves the pager; ViewPagerHelper.bind below carries pager scrolls
                // back to the indicator.
                pagerTitleView.setOnClickListener {
                    vp_work.currentItem = index
                }

                return pagerTitleView
            }
        }
        indicator_work.navigator = commonNavigator

        // 绑定
        ViewPagerHelper.bind(indicator_work, vp_work)

        // The pager is filled after the navigator is bound; both rely on the same page count of
        // seven.
        setupViewPager()
    }

    /**
     * Pages are built in the order journal, task, loan, reimburse, fieldwork, leave, apply, the
     * same order as the constants 0 to 6 and the title array.
     */
    private fun setupViewPager() {
        val list = ArrayList<Fragment>()
        list.add(WorkFragmentFactory.newFragment(JournalFragment::class.java))
        list.add(WorkFragmentFactory.newFragment(TaskFragment::class.java, false, false, true))
        list.add(WorkFragmentFactory.newFragment(LoanFragment::class.java, false, false, true))
        list.add(WorkFragmentFactory.newFragment(ReimburseFragment::class.java, false, false, true))
        list.add(WorkFragmentFactory.newFragment(FieldworkFragment::class.java, false, false, true))
        list.add(WorkFragmentFactory.newFragment(LeaveFragment::class.java, false, false, true))
        list.add(WorkFragmentFactory.newFragment(ApplyFragment::class.java, false, false, true))

        // 保留全部分类页面
        vp_work.offscreenPageLimit = list.size

        // Uses the child fragment manager so the pages are nested under this fragment's lifecycle.
        val fragmentAdapter = FragmentAdapter(childFragmentManager, list)
        vp_work.adapter = fragmentAdapter
    }

    /**
     * pageSize 10 is set once and stays in searchParams for every request. Filter keys come from
     * applyFilterParams, and the cursor comes from loadWorkList.
     */
    private fun setupSearchList() {
        searchParams["pageSize"] = 10
        searchAdapter = WorkSearchAdapter(mActivity)
        // Touching searchFragment here runs its lazy block, creating or reusing the list fragment
        // and committing it into the container.
        searchAdapter?.let { searchFragment.setListAdapter(it) }

        // Leaves search mode without touching the pager pages.
        tv_cancel_search.setOnClickListener {
            isSearch = false
            exitSearchMode()
        }
    }

    /**
     * An inner class so its callbacks can reach the fragment's id fields, submit methods,
     * childFragmentManager and startActivity.
     */
    inner class WorkSearchAdapter(val context: Context) :
        AbstractRecyclerViewAdapter<JsonObject, AbstractRecyclerViewHolder<JsonObject>>() {

        /**
         * Maps the item's "workType" string to a view type constant, so every item is expected to
         * carry that field. An unrecognised type returns -1, which onCreateViewHolder's else
         * branch renders with the journal layout.
         */
        override fun getItemViewType(position: Int): Int {
            val item = data[position]
            val type = item["workType"].asString
            if (type == WorkTypeEnum.diary.name) {
                return DIARY
            } else if (type == WorkTypeEnum.task.name) {
                return TASK
            } else if (type == WorkTypeEnum.loan.name) {
                return LOAN
            } else if (type == WorkTypeEnum.reimburse.name) {
                return REIMBURSE
            } else if (type == WorkTypeEnum.fieldwork.name) {
                return FIELDWORK
            }else if (type == WorkTypeEnum.leave.name) {
                return LEAVE
            }else if (type == WorkTypeEnum.apply.name) {
                return APPLY
            }
            return -1
        }

        /**
         * Each branch inflates its layout, builds the holder and attaches callbacks once.
         * Callbacks receive the adapter position or item at click time, so a recycled holder acts
         * on whatever row it currently shows.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): AbstractRecyclerViewHolder<JsonObject> {
            val holder: AbstractRecyclerViewHolder<JsonObject>
            when (viewType) {
                DIARY -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_work_journal, parent, false)
                    holder = JournalViewHolder(context, view)
                    holder.setOnJournalClickListener(object : JournalViewHolder.OnJournalClickListener{
                        override fun onJournalReplyClick(adapterPosition: Int) {
                            // Converts the row's JSON to the typed model through its string form,
                            // giving the same result as the JsonElement overload used in other
                            // branches.
                            val item = Gson().fromJson(getItem(adapterPosition).toString(), Journal::class.java)

                            // 查看回复
                            val intent = Intent(context, ReplyActivity::class.java)
                            intent.putExtra("diaryId", item.diaryId)
                            intent.putExtra("position", adapterPosition)
                            intent.putExtra("commentNum", item.commentNum)
                            startActivity(intent)
                        }
                    })
                }
                TASK -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_work_task, parent, false)
                    holder = TaskViewHolder(context, view)
                    holder.setOnTaskClickListener(object : TaskViewHolder.OnTaskClickListener {
                        // Completes the task on the server; on success the whole list reloads from
                        // page one, so the row's new state comes from the server.
                        override fun onDoneClick(item: Task) {
                            // 点击完成
                            AppClient.apiStore.completeTask(item.taskId)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(object : ApiCallback<Any?>(this@WorkFragment) {
                                    override fun onResult(model: Any?) {
                                        loadWorkList(true)
                                        ToastUtils.showShort(mActivity, "完成任务")
                                    }
                                })
                        }

                        // Confirms the task, then reloads from page one in the same way as
                        // onDoneClick.
                        override fun onExecuteClick(item: Task) {
                            // 确认任务
                            AppClient.apiStore.confirmTask(item.taskId)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(object : ApiCallback<Any?>(this@WorkFragment) {
                                    override fun onResult(model: Any?) {
                                        loadWorkList(true)
                                        ToastUtils.showShort(mActivity, "执行任务")
                                    }
                                })
                        }

                        override fun onTaskReplyClick(
                            adapterPosition: Int
                        ) {
                            val item = Gson().fromJson(getItem(adapterPosition), Task::class.java)

                            // 查看回复
                            val intent = Intent(mActivity, ReplyActivity::class.java)
                            intent.putExtra("taskId", item.taskId)
                            intent.putExtra("position", adapterPosition)
                            intent.putExtra("commentNum", item.commentNum)
                            startActivity(intent)

                        }
                    })

                }
                LOAN -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_work_loan, parent, false)
                    holder = LoanViewHolder(context, view)
                    holder.setOnLoanClickListener(object : LoanViewHolder.OnLoanClickListener {
                        // Each dialog choice stores item.loanId first, because submitLoanApproval
                        // and onActivityResult read the field rather than a parameter, and then
                        // dismisses the dialog.
                        override fun onApproveClick(item: Loan) {
                            val dialog = ApproveBottomDialog()
                            dialog.setOnItemClickListener(object : ApproveBottomDialog.OnItemClickListener {
                                override fun onAgreeApprove() {
                                    // 同意
                                    loanId = item.loanId
                                    submitLoanApproval(ApproveEnum.PASS.name)

                                    dialog.dismiss()
                                }

                                // Opens the contact picker for a single user; the choice comes
                                // back to onActivityResult under
                                // REQUEST_CODE_CHANGE_LOAN_APPROVAL, where loanId is read.
                                override fun onChangeApproval() {
                                    // 更改
                                    loanId = item.loanId
                                    ContactActivity.Builder(this@WorkFragment)
                                        .showDepartment()
                                        .attachToNoneUsers(AuthManager.getUserInfo(mActivity).userId)
                                        .mode(ContactActivity.Mode.Single)
                                        .startForResult(REQUEST_CODE_CHANGE_LOAN_APPROVAL)
                                    dialog.dismiss()
                                }

                                override fun onDisagreeApprove() {
                                    // 拒绝
                                    loanId = item.loanId
                                    submitLoanApproval(ApproveEnum.REFUSED.name)

                                    dialog.dismiss()
                                }
                            })
                            // Shown through the child fragment manager under its own tag, so the
                            // dialog belongs to this fragment.
                            dialog.show(childFragmentManager, "loanApprove")
                        }

                        override fun onLoanReplyClick(adapterPosition: Int) {
                            // Builds the loan model straight from the JsonObject to read its id
                            // and comment count.
                            val item = Gson().fromJson(getItem(adapterPosition), Loan::class.java)

                            // 查看回复
                            val intent = Intent(mActivity, ReplyActivity::class.java)
                            intent.putExtra("loanId", item.loanId)
                            intent.putExtra("position", adapterPosition)
                            intent.putExtra("commentNum", item.commentNum)
                            startActivity(intent)
                        }
                    })
                }
                REIMBURSE -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_work_reimburse, parent, false)
                    holder = ReimburseViewHolder(context, view)
                    holder.setOnReimburseClickListener(object : ReimburseViewHolder.OnReimburseClickListener {
                        // Same flow as the loan dialog, with reimburseId and the reimburse submit
                        // method and request code.
                        override fun onApproveClick(item: Reimburse) {
                            val dialog = ApproveBottomDialog()
                            dialog.setOnItemClickListener(object : ApproveBottomDialog.OnItemClickListener {
                                override fun onAgreeApprove() {
                                    // 同意
                                    reimburseId = item.reimburseId
                                    submitReimburseApproval(ApproveEnum.PASS.name)

                                    dialog.dismiss()
                                }

                                override fun onChangeApproval() {
                                    // 更改
                                    reimburseId = item.reimburseId
                                    ContactActivity.Builder(this@WorkFragment)
                                        .showDepartment()
                                        .attachToNoneUsers(AuthManager.getUserInfo(mActivity).userId)
                                        .mode(ContactActivity.Mode.Single)
                                        .startForResult(REQUEST_CODE_CHANGE_REIMBURSE_APPROVAL)
                                    dialog.dismiss()
                                }

                                override fun onDisagreeApprove() {
                                    // 拒绝
                                    reimburseId = item.reimburseId
                                    submitReimburseApproval(ApproveEnum.REFUSED.name)

                                    dialog.dismiss()
                                }
                            })
                            dialog.show(childFragmentManager, "reimburseApprove")
                        }

                        override fun onReimburseReplyClick(adapterPosition: Int) {
                            // Builds the reimburse model from the row's JSON to read its id and
                            // comment count for the reply screen.
                            val item = Gson().fromJson(getItem(adapterPosition), Reimburse::class.java)

                            // 查看回复
                            val intent = Intent(mActivity, ReplyActivity::class.java)
                            intent.putExtra("reimburseId", item.reimburseId)
                            intent.putExtra("position", adapterPosition)
                            intent.putExtra("commentNum", item.commentNum)
                            startActivity(intent)
                        }
                    })
                }
                // Fieldwork rows offer only the reply action; they have no approval dialog.
                FIELDWORK -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_work_fieldwork, parent, false)
                    holder = FieldworkViewHolder(context, view)
                    holder.setOnFieldWorkClickListener(object : FieldworkViewHolder.OnFieldworkClickListener{
                        override fun onFieldworkReplyClick(
                            adapterPosition: Int
                        ) {
                            val item = Gson().fromJson(getItem(adapterPosition), Fieldwork::class.java)

                            // 查看回复
                            val intent = Intent(mActivity, ReplyActivity::class.java)
                            intent.putExtra("fieldworkId", item.fieldworkId)
                            intent.putExtra("position", adapterPosition)
                            intent.putExtra("commentNum", item.commentNum)
                            startActivity(intent)
                        }
                    })
                }
                // Same flow as the loan dialog, with leaveId and the leave submit method and
                // request code.
                LEAVE -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_work_leave, parent, false)
                    holder = LeaveViewHolder(context, view)
                    holder.setOnLeaveClickListener(object : LeaveViewHolder.OnLeaveClickListener {
                        override fun onApproveClick(item: Leave) {
                            val dialog = ApproveBottomDialog()
                            dialog.setOnItemClickListener(object : ApproveBottomDialog.OnItemClickListener {
                                override fun onAgreeApprove() {
                                    // 同意
                                    leaveId = item.leaveId
                                    submitLeaveApproval(ApproveEnum.PASS.name)

                                    dialog.dismiss()
                                }

                                override fun onChangeApproval() {
                                    // 更改
                                    leaveId = item.leaveId
                                    ContactActivity.Builder(this@WorkFragment)
                                        .showDepartment()
                                        .attachToNoneUsers(AuthManager.getUserInfo(mActivity).userId)
                                        .mode(ContactActivity.Mode.Single)
                                        .startForResult(REQUEST_CODE_CHANGE_LEAVE_APPROVAL)
                                    dialog.dismiss()
                                }

                                override fun onDisagreeApprove() {
                                    // 拒绝
                                    leaveId = item.leaveId
                                    submitLeaveApproval(ApproveEnum.REFUSED.name)

                                    dialog.dismiss()
                                }
                            })
                            dialog.show(childFragmentManager, "leaveApprove")
                        }

                        override fun onLeaveReplyClick(adapterPosition: Int) {
                            // Builds the leave model from the row's JSON to read its id and
                            // comment count for the reply screen.
                            val item = Gson().fromJson(getItem(adapterPosition), Leave::class.java)

                            // 查看回复
                            val intent = Intent(mActivity, ReplyActivity::class.java)
                            intent.putExtra("leaveId", item.leaveId)
                            intent.putExtra("position", adapterPosition)
                            intent.putExtra("commentNum", item.commentNum)
                            startActivity(intent)
                        }
                    })
                }
                // Apply rows have both a reply action and an approval dialog built the same way as
                // the loan one, using applyId.
                APPLY -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_work_apply, parent, false)
                    holder = ApplyViewHolder(context, view)
                    holder.setOnApplyClickListener(object : ApplyViewHolder.OnApplyClickListener {
                        override fun onApplyReplyClick(adapterPosition: Int) {
                            val item = Gson().fromJson(getItem(adapterPosition).toString(), Apply::class.java)

                            // 查看回复
                            val intent = Intent(mActivity, ReplyActivity::class.java)
                            intent.putExtra("applyId", item.applyId)
                            intent.putExtra("position", adapterPosition)
                            intent.putExtra("commentNum", item.commentNum)
                            startActivity(intent)
                        }

                        // Each choice stores item.applyId before submitting or launching the
                        // picker, for the same reason as the loan dialog.
                        override fun onApproveClick(item: Apply) {
                            val dialog = ApproveBottomDialog()
                            dialog.setOnItemClickListener(object : ApproveBottomDialog.OnItemClickListener{
                                override fun onAgreeApprove() {
                                    // 同意
                                    applyId = item.applyId
                                    submitApplyApproval(ApproveEnum.PASS.name)

                                    dialog.dismiss()
                                }

                                override fun onChangeApproval() {
                                    // 更改
                                    applyId = item.applyId
                                    ContactActivity.Builder(this@WorkFragment)
                                        .showDepartment()
                                        .attachToNoneUsers(AuthManager.getUserInfo(mActivity).userId)
                                        .mode(ContactActivity.Mode.Single)
                                        .startForResult(REQUEST_CODE_CHANGE_APPLY_APPROVAL)
                                    dialog.dismiss()
                                }

                                override fun onDisagreeApprove() {
                                    // 拒绝
                                    applyId = item.applyId
                                    submitApplyApproval(ApproveEnum.REFUSED.name)

                                    dialog.dismiss()
                                }
                            })
                            dialog.show(childFragmentManager, "applyApprove")
                        }
                    })
                }
                else -> {
                    // Reached by the -1 type for unrecognised workType values; such rows are shown
                    // and handled as journals.
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_work_journal, parent, false)
                    holder = JournalViewHolder(context, view)
                    holder.setOnJournalClickListener(object : JournalViewHolder.OnJournalClickListener{
                        override fun onJournalReplyClick(adapterPosition: Int) {
                            val item = Gson().fromJson(getItem(adapterPosition).toString(), Journal::class.java)

                            // 查看回复
                            val intent = Intent(context, ReplyActivity::class.java)
                            intent.putExtra("diaryId", item.diaryId)
                            intent.putExtra("position", adapterPosition)
                            intent.putExtra("commentNum", item.commentNum)
                            startActivity(intent)
                        }
                    })
                }
            }
            // holder is assigned in every branch, including else, so it is always initialised
            // here.
            return holder
        }

        /**
         * Payload binds come from notifyItemChanged with a payload, as in onReplySuccess. They
         * refresh only the reply count views instead of rebinding the whole row.
         */
        override fun onBindViewHolder(
            holder: AbstractRecyclerViewHolder<JsonObject>,
            position: Int,
            payloads: List<Any>
        ) {
            // An empty payload list means a normal full bind, delegated to the two-argument
            // overload.
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position)
                return
            }
            // The type is recomputed from the current data, and each branch checks the holder
            // class, so a mismatched holder is left untouched.
            val viewType = getItemViewType(position)
            when (viewType) {
                DIARY -> {
                    if (holder is JournalViewHolder){
                        // Rebuilds the model from the already-patched JSON so that commentNum
                        // carries the value written by onReplySuccess.
                        val item = Gson().fromJson(getItem(position), Journal::class.java)

                        // 更新回复数
                        ViewUtils.replyCount(mActivity, item.commentNum, *arrayOf(holder.getMTvReply()))
                    }
                }
                TASK -> {
                    if (holder is TaskViewHolder) {
                        val item = Gson().fromJson(getItem(position), Task::class.java)

                        // 更新回复数
                        ViewUtils.replyCount(mActivity, item.commentNum, *arrayOf(holder.mReplyTv, holder.mTvReply))
                    }
                }
                LOAN -> {
                    if (holder is LoanViewHolder) {
                        val loan = Gson().fromJson(getItem(position), Loan::class.java)

                        // 更新回复数
                        ViewUtils.replyCount(mActivity, loan.commentNum, *arrayOf(holder.mReplyTv, holder.mTvReply))
                    }
                }
                REIMBURSE -> {
                    if (holder is ReimburseViewHolder) {
                        val reimburse = Gson().fromJson(getItem(position), Reimburse::class.java)

                        // 更新回复数
                        ViewUtils.replyCount(mActivity, reimburse.commentNum, *arrayOf(holder.mReplyTv, holder.mTvReply))
                    }
                }
                FIELDWORK -> {
                    if (holder is FieldworkViewHolder) {
                        val bean = Gson().fromJson(getItem(position), Fieldwork::class.java)

                        // 更新回复数
                        ViewUtils.replyCount(mActivity, bean.commentNum, *arrayOf(holder.mTvReply))
                    }
                }
                LEAVE -> {
                    if (holder is LeaveViewHolder) {
                        val bean = Gson().fromJson(getItem(position), Leave::class.java)

                        // 更新回复数
                        ViewUtils.replyCount(mActivity, bean.commentNum, *arrayOf(holder.mReplyTv, holder.mTvReply))
                    }
                }
                APPLY -> {
                    if (holder is ApplyViewHolder) {
                        val bean = Gson().fromJson(getItem(position), Apply::class.java)

                        // 更新回复数
                        ViewUtils.replyCount(mActivity, bean.commentNum, *arrayOf(holder.mReplyTv, holder.mTvReply))
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Cursor paging. A refresh drops "lastTime" to ask for the first page; load-more sends the
     * stored cursor. For example, if a refresh returns 10 items and the last has updateTime 5000,
     * lastTime becomes 5000, and the next load-more sends lastTime=5000. An empty or null page
     * leaves lastTime unchanged.
     */
    private fun loadWorkList(isRefresh: Boolean) {
        if (isRefresh) {
            searchParams.remove("lastTime")
        } else {
            searchParams["lastTime"] = lastTime
        }
        // searchParams is shared and mutable; by this point it holds pageSize, the filter keys and
        // the cursor decision made just above.
        AppClient.apiStore.searchWorkList(searchParams)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SilenceApiCallback<ResponseListData<JsonObject>?>(this@WorkFragment) {
                override fun onResult(model: ResponseListData<JsonObject>?) {
                    // 加载成功
                    searchFragment.loadSuccess(model?.list, isRefresh)

                    // The list fragment receives the page before the cursor moves; only a
                    // non-empty page moves it.
                    if (model != null && model.list.isNotEmpty()) {
                        val last = model.list.last()
                        lastTime = last["updateTime"].asLong
                    }
                }

                // Lets the list fragment leave its loading state with an error, after the base
                // callback's handling.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    searchFragment.loadError()
                }

                // Dismisses the progress dialog shown by applyFilterParams and ends the list's
                // refresh or load-more indicator.
                override fun onFinish() {
                    super.onFinish()
                    dismissProgressDialog()
                    searchFragment.loadFinish()
                }
            })
    }

    /**
     * 申请审批
     */
    private fun submitApplyApproval(status: String) {
        // Sends the current user, the stored applyId and the status name (PASS or REFUSED from the
        // dialog). On success, the list reloads from page one.
        val params = mutableMapOf<String, Any>()
        params["userId"] = AuthManager.getUserInfo(mActivity).userId
        params["applyId"] = applyId
        params["approveStatus"] = status

        AppClient.apiStore.approveApply(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<Any?>(this@WorkFragment) {
                override fun onResult(model: Any?) {
                    // 加载列表
                    loadWorkList(true)
                    ToastUtils.showShort(mActivity, "操作成功")
                }
            })
    }

    /**
     * 支出审批
     */
    private fun submitReimburseApproval(status: String) {
        // Same shape as submitApplyApproval, using reimburseId.
        val params = mutableMapOf<String, Any>()
        params["userId"] = AuthManager.getUserInfo(mActivity).userId
        params["reimburseId"] = reimburseId
        params["approveStatus"] = status

        AppClient.apiStore.approveReimburse(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<Any?>(this@WorkFragment) {
                override fun onResult(model: Any?) {
                    loadWorkList(true)
                    ToastUtils.showShort(mActivity, "操作成功")
                }
            })
    }

    /**
     * 请假审批
     */
    private fun submitLeaveApproval(status: String) {
        // Same shape as submitApplyApproval, using leaveId.
        val params = mutableMapOf<String, Any>()
        params["userId"] = AuthManager.getUserInfo(mActivity).userId
        params["leaveId"] = leaveId
        params["approveStatus"] = status

        AppClient.apiStore.approveLeave(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<Any?>(this@WorkFragment) {
                override fun onResult(model: Any?) {
                    loadWorkList(true)
                    ToastUtils.showShort(mActivity, "操作成功")
                }
            })
    }

    /**
     * 借款审批
     */
    private fun submitLoanApproval(status: String) {
        // Same shape as submitApplyApproval, using loanId.
        val params = mutableMapOf<String, Any>()
        params["userId"] = AuthManager.getUserInfo(mActivity).userId
        params["loanId"] = loanId
        params["approveStatus"] = status

        AppClient.apiStore.approveLoan(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<Any?>(this@WorkFragment) {
                override fun onResult(model: Any?) {
                    loadWorkList(true)
                    ToastUtils.showShort(mActivity, "操作成功")
                }
            })
    }

    /**
     * 更换申请审批人
     */
    private fun changeApplyApprover(map: MutableMap<String, Any>) {
        // map is built in onActivityResult with the item id and the before and after user ids; on
        // success the list reloads from page one.
        AppClient.apiStore.changeApplyApproveUser(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<Any?>(this@WorkFragment) {
                override fun onResult(model: Any?) {
                    loadWorkList(true)
                    ToastUtils.showShort(mActivity, "操作成功")
                }
            })
    }

    /**
     * 更换支出审批人
     */
    private fun changeReimburseApprover(map: MutableMap<String, Any>) {
        // Reimburse counterpart of changeApplyApprover, with a map keyed by reimburseId.
        AppClient.apiStore.changeReimburseApproveUser(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<Any?>(this@WorkFragment) {
                override fun onResult(model: Any?) {
                    loadWorkList(true)
                    ToastUtils.showShort(mActivity, "操作成功")
                }
            })
    }

    /**
     * 更换请假审批人
     */
    private fun changeLeaveApprover(map: MutableMap<String, Any>) {
        // Leave counterpart of changeApplyApprover, with a map keyed by leaveId.
        AppClient.apiStore.changeLeaveApproveUser(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<Any?>(this@WorkFragment) {
                override fun onResult(model: Any?) {
                    loadWorkList(true)
                    ToastUtils.showShort(mActivity, "操作成功")
                }
            })
    }

    /**
     * 更换借款审批人
     */
    private fun changeLoanApprover(map: MutableMap<String, Any>) {
        // Loan counterpart of changeApplyApprover, with a map keyed by loanId.
        AppClient.apiStore.changeLoanApproveUser(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<Any?>(this@WorkFragment) {
                override fun onResult(model: Any?) {
                    loadWorkList(true)
                    ToastUtils.showShort(mActivity, "操作成功")
                }
            })
    }

    /**
     * 应用筛选参数条件
     */
    private fun applyFilterParams(intent: Intent?) {
        // A null intent or missing extra leaves filterParams null, so the let block is skipped and
        // the current mode stays as it is.
        filterParams = null
        filterParams = intent?.getParcelableExtra("EXTRA_FILTER_PARAMS")
        filterParams?.let {
            // A filter with no users, no category, no category type and both times zero counts as
            // no filter, and the screen returns to the tabs.
            if (it.selectUsers.isEmpty() &&
                it.selectCategory.isEmpty() &&
                it.selectCategoryType.isEmpty() &&
                it.selectStartTime == 0L &&
                it.selectEndTime == 0L
            ) {
                // 没有搜索条件,退出搜索状态
                isSearch = false
                exitSearchMode()
                return
            }
            isSearch = true
            // 参数不为空,进入搜索状态
            if (it.selectUsers.isEmpty()) {
                searchParams.remove("searchUserIdList")
            } else {
                searchParams["searchUserIdList"] = it.selectUsersIds()
            }

            // 记录原始选择分类
            val category = if (it.selectCategory.isEmpty()) {
                WorkTypeEnum.work.name
            } else {
                it.selectCategory
            }
            searchParams["workType"] = category
            // 清空查询分类字段
            searchParams.remove("applyStatus")
            searchParams.remove("leaveStatus")
            searchParams.remove("loanStatus")
            searchParams.remove("reimburseStatus")
            searchParams.remove("status")

            // At most one status key is set, chosen by category. For example, category "leave"
            // with type X sets leaveStatus=X. "ALL", an empty type, or a category such as diary or
            // fieldwork sets none, and the removals above ensure no stale status remains.
            if (it.selectCategoryType.isNotEmpty() && it.selectCategoryType != "ALL") {
                // 如果不选择全部的情况
                when (it.selectCategory) {
                    WorkTypeEnum.task.name -> {
                        searchParams["status"] = it.selectCategoryType
                    }
                    WorkTypeEnum.apply.name -> {
                        searchParams["applyStatus"] = it.selectCategoryType
                    }
                    WorkTypeEnum.leave.name -> {
                        searchParams["leaveStatus"] = it.selectCategoryType
                    }
                    WorkTypeEnum.loan.name -> {
                        searchParams["loanStatus"] = it.selectCategoryType
                    }
                    WorkTypeEnum.reimburse.name -> {
                        searchParams["reimburseStatus"] = it.selectCategoryType
                    }
                }
            }

            // Both ends are needed for a time filter; if either is zero, both keys are removed.
            // For example, a start time with an end of 0 means no time filter.
            if (it.selectStartTime == 0L || it.selectEndTime == 0L) {
                searchParams.remove("searchStartTime")
                searchParams.remove("searchEndTime")
            } else {
                // The values come from the filter's own formatting methods, not the raw
                // selectStartTime and selectEndTime.
                searchParams["searchStartTime"] = it.startTimeForParams()
                searchParams["searchEndTime"] = it.endTimeForParams()
            }

            // 显示搜索
            fl_search_container.visibility = View.VISIBLE
            // Hides the pager and the add button and shows the cancel button, which exitSearchMode
            // reverses.
            ll_vp.visibility = View.GONE
            iv_add.visibility = View.GONE
            tv_cancel_search.visibility = View.VISIBLE

            // The dialog is dismissed in loadWorkList's onFinish.
            showProgressDialog()
            loadWorkList(true)
        }
    }

    /**
     * Callers set isSearch to false before calling. Clearing filterParams makes the next search
     * screen open without the old choices. searchParams keeps its keys until the next
     * applyFilterParams rewrites them.
     */
    private fun exitSearchMode() {
        filterParams=null
        fl_search_container.visibility = View.GONE
        ll_vp.visibility = View.VISIBLE
        iv_add.visibility = View.VISIBLE
        tv_cancel_search.visibility = View.GONE
        // Clears the search list's rows so a later search does not show old results before its
        // first page arrives.
        searchAdapter?.reset()
    }
}

/*
 * Renders the home screen: a greeting, an advert carousel, a grid of followed colleagues, unread
 * and pending counters, looping decorative animations, and the local weather found from the device
 * location. Lifecycle callbacks drive everything: onViewCreated wires views and registers on the
 * event bus, onResume and onHiddenChanged reload data and restart animations, and onStop, hiding
 * and onDestroyView tear them down. Each loader runs a Retrofit call on the io scheduler and
 * writes the result to views on the main thread. The animation loop shares the animating flag and
 * runningAnimators list, so stopping must clear the flag before cancelling.
 */
package com.landanor.linkservice.ui.main

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.google.gson.Gson
import com.hwangjr.rxbus.annotation.Subscribe
import com.mob.mobapi.API
import com.mob.mobapi.APICallback
import com.mob.mobapi.MobAPI
import com.mob.mobapi.apis.Weather
import com.tmall.ultraviewpager.UltraViewPager
import com.tmall.ultraviewpager.UltraViewPagerAdapter
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.Advertise
import com.landanor.linkservice.pojo.Indicator
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.pojo.http.HttpResponse
import com.landanor.linkservice.pojo.http.ResponseListData
import com.landanor.linkservice.pojo.work.WorkPlanNumber
import com.landanor.linkservice.pojo.work.WorkSummary
import com.landanor.linkservice.push.PushMessageCode
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.AttentionEvent
import com.landanor.linkservice.rxbus.event.PushMessage
import com.landanor.linkservice.ui.base.AbstractRecyclerViewAdapter
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder
import com.landanor.linkservice.ui.base.KtBaseFragment
import com.landanor.linkservice.ui.contact.ContactActivity
import com.landanor.linkservice.ui.mine.UserStatusActivity
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.utils.Utils
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.utils.glide.ImageLoader
import com.landanor.linkservice.view.LineView
import com.landanor.linkservice.view.autoviewpager.UltraPageTransformer
import com.landanor.linkservice.ui.work.hold.WorkHoldingActivity
import com.landanor.linkservice.ui.work.plan.WorkPlanActivity
import com.landanor.linkservice.ui.announce.AnnounceActivity
import com.landanor.linkservice.ui.attendance.AttendanceActivity
import com.landanor.linkservice.ui.attendance.AttendanceStatisticsActivity
import com.landanor.linkservice.ui.fieldwork.CreateFieldworkActivity
import com.landanor.linkservice.ui.kpi.KpiMainActivity
import com.landanor.linkservice.ui.salary.SalaryActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.HashMap
import java.util.Random

import kotlinx.android.synthetic.main.fragment_home.*

class HomeFragment : KtBaseFragment() {

    // Supplies the random start heights and restart delays for the three line animations.
    private val random = Random()
    // Every started animator set is added here so stopAnimations can cancel them; line sets remove
    // themselves when they end.
    private val runningAnimators = mutableListOf<Animator>()
    // Guards startAnimations against starting a second set of loops and tells ended line
    // animations whether to schedule their next pass.
    private var animating = false
    // Current followed users, kept so the contact selector opens with them already selected.
    private val attentionUsers = mutableListOf<User>()
    // Stays null until setupAttentionGrid runs; showAttention does nothing to the grid while it is
    // null.
    private var attentionAdapter :AttentionAdapter? = null

    // Replaced by a new client on each startLocation call and released in onDestroyView.
    private var locationClient : AMapLocationClient? = null
    // Counts failed location callbacks since the last start; reaching 10 stops the client.
    private var locationRetryCount = 0
    // Holds the last fix that came back with error code 0.
    private var mapLocation: AMapLocation? = null

    companion object {
        private val className = HomeFragment::class.java.name
        /**
         * Exposes the fully qualified class name, for use as a fragment tag.
         */
        val TAG: String
            get() = className

        fun newInstance(): HomeFragment = HomeFragment()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
            = inflater.inflate(R.layout.fragment_home, container, false)

    // Wiring runs before loading, so the adapter exists when showAttention fills it, and the bus
    // registration here is undone in onDestroyView.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupClickListeners()
        setupScrollListener()
        setupAttentionGrid()
        loadAttentionList()
        loadAdvertise()
        MainRxBus.get().register(this)
    }

    // Stops and destroys any location client and unregisters from the bus, balancing
    // onViewCreated.
    override fun onDestroyView() {
        super.onDestroyView()
        locationClient?.stopLocation()
        locationClient?.onDestroy()
        MainRxBus.get().unregister(this)
    }


    // The greeting is refreshed on every resume, but the data loads, location and animations run
    // only while the fragment is not hidden.
    override fun onResume() {
        super.onResume()
        val greet = TimeUtils.getCurrentTime()
        tv_user_greet.text = String.format(getString(R.string.main_home_user_greet), greet, AuthManager.getUserInfo(mActivity).name)
        if (!isHidden) {
            startLocation()
            loadAdvertise()
            loadPlanNumber()
            loadTodoSummary()
            loadNoticeIndicator()
            loadSalaryIndicator()
            startAnimations()
        }
    }


    // Animations stop when the fragment leaves the screen; onResume restarts them, and the
    // animating flag keeps a second start from duplicating loops.
    override fun onStop() {
        super.onStop()
        stopAnimations()
    }

    // Show and hide transactions do not pass through onResume, so this reloads the follow list and
    // adverts and restarts or stops the animations itself.
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            loadAttentionList()
            loadAdvertise()
            startAnimations()
        } else {
            stopAnimations()
        }
    }

    //region 广告

    private fun loadAdvertise() {
        // Requires the stored user to have a company; the !! throws if it is null.
        val company = AuthManager.getUserInfo(mActivity).company!!
        val companyId = company.companyId
        AppClient.apiStore.findAdvertiseList(companyId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<ResponseListData<Advertise>>(this) {
                    // A null model leaves the carousel as it was; an empty list hides its
                    // container.
                    override fun onResult(model: ResponseListData<Advertise>?) {
                        model?.let {
                            val list = it.list

                            if (list.isEmpty())  ll_advertise.visibility = View.GONE
                            else ll_advertise.visibility = View.VISIBLE

                            vp_advertise.setScrollMode(UltraViewPager.ScrollMode.HORIZONTAL)
                            // A new adapter is set on every load, so each call rebuilds the pages
                            // from the latest list.
                            vp_advertise.adapter = UltraViewPagerAdapter(AdvertisePagerAdapter(list))
                            // With one advert the pager gets a fixed height and 15 dp side margins
                            // and neither loops nor auto scrolls; with two or more it loops, shows
                            // 90% of a page, auto scrolls every 5000 ms and uses a transformer
                            // with a 3000 scroll speed.
                            if (list.size == 1)
                            {
                                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                         resources.getDimension(R.dimen.home_advertise_item_height).toInt())
                                params.leftMargin = Utils.dpToPx(mActivity, 15f)
                                params.rightMargin = Utils.dpToPx(mActivity, 15f)
                                vp_advertise.layoutParams = params
                            }
                            else if (list.size > 1){
                                vp_advertise.setInfiniteLoop(true)
                                vp_advertise.setMultiScreen(0.9f)
                                vp_advertise.setAutoScroll(5000)
                                val transformer = UltraPageTransformer()
                                transformer.setViewPagerScrollSpeed(vp_advertise.viewPager, 3000)
                                vp_advertise.setPageTransformer(false, transformer)
                            }
                        }
                    }
                })
    }

    // Builds one page per advert; the page object returned is the inflated view itself, which is
    // why isViewFromObject compares by identity and destroyItem can cast it back to LinearLayout.
    private inner class AdvertisePagerAdapter(private val adList:List<Advertise>): PagerAdapter() {

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as LinearLayout)
        }

        override fun getCount(): Int = adList.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = LayoutInflater.from(container.context).inflate(R.layout.item_advertise, container, false)
            val root = view as LinearLayout
            val iv = root.findViewById<ImageView>(R.id.iv_cover)
            val tv = root.findViewById<TextView>(R.id.tv_description)

            // Every advert page opens the same PromotionActivity, whichever advert was tapped.
            root.setOnClickListener {
                startActivity(Intent(it.context, PromotionActivity::class.java));
            }
            // The cover URL is a fixed prefix joined to the advert's coverUrl.
            ImageLoader.displayCornerImage(container.context,
                    "https://media.example" + adList[position].coverUrl, iv)
            ViewUtils.textView(tv, adList[position].title)
            container.addView(root)
            return root
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }
    }

    //endregion

    //region 员工动态

    private inner class AttentionAdapter : AbstractRecyclerViewAdapter<Any, AbstractRecyclerViewHolder<Any>>() {

        /**
         * Shows either a followed user or, in the last position, the add tile that opens the
         * contact selector.
         */
        private inner class AttentionViewHolder(itemView: View) : AbstractRecyclerViewHolder<Any>(itemView) {
            private val icon = itemView.findViewById<ImageView>(R.id.iv_icon)
            private val name = itemView.findViewById<TextView>(R.id.tv_title)
            private val department = itemView.findViewById<TextView>(R.id.tv_department)
            private val tag = itemView.findViewById<TextView>(R.id.tv_tag)

            init {
                itemView.setOnClickListener {
                    // Clicks that arrive while the item has no adapter position are ignored, so
                    // getItem is never called with NO_POSITION.
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    if (adapterPosition == itemCount - 1) {
                        openContactSelector()
                    } else {
                        val context = it.context
                        UserStatusActivity.start(context, getItem(adapterPosition) as User)
                    }
                }
            }

            override fun bindData(o: Any) {
                bindUser(o as User)
            }

            /**
             * Views are recycled between the add tile and user rows, so each branch sets text
             * color and visibility explicitly.
             */
            private fun bindUser(item: User) {
                if (adapterPosition == itemCount - 1) {
                    name.text = "添加"
                    ImageLoader.displayCircleImage(itemView.context, R.drawable.chat_work, icon)
                    name.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_grey))
                    department.visibility = View.INVISIBLE
                    tag.visibility = View.INVISIBLE
                    return
                }
                val context = itemView.context
                val fullAvatar = item.fullAvatar
                ImageLoader.displayCircleImage(context, R.drawable.head, fullAvatar, icon)
                name.text = item.name
                department.text = item.department?.departmentName
                tag.text = item.meaningfulWorkStatus
                name.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_black))
                department.visibility = View.VISIBLE
                tag.visibility = View.VISIBLE
                // workStatus ABNORMAL gives a red tag, LEAVE a blue one, and any other value, null
                // included, a green one.
                val background: Int
                when (item.workStatus) {
                    "ABNORMAL" -> background = R.drawable.home_attention_item_red
                    "LEAVE" -> background = R.drawable.home_attention_item_blue
                    else -> background = R.drawable.home_attention_item_green
                }
                tag.setBackgroundResource(background)
            }
        }

        override fun onCreateViewHolder(group: ViewGroup, i: Int): AbstractRecyclerViewHolder<Any>
                = AttentionViewHolder(LayoutInflater.from(group.context)
                .inflate(R.layout.item_main_home_attention_employee, group, false))

    }

    // Replaces attentionUsers with the server list, treating null as empty, saves the list as JSON
    // through AuthManager when it is not null, and then redraws the grid.
    private fun loadAttentionList() {
        AppClient.apiStore.findAttentionList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<List<User>>(this) {
                    override fun onResult(model: List<User>?) {
                        attentionUsers.clear()
                        attentionUsers.addAll(if ((model == null)) listOf() else model!!)
                        model?.let{
                            AuthManager.setAttentionUsers(mActivity, Gson().toJson(it))
                        }
                        showAttention(model)
                    }
                })
    }

    // A non-empty list gets an extra blank User appended as the add tile; an empty or null list
    // shows the empty image and clears the grid instead.
    private fun showAttention(list: List<User>?) {
        val data = mutableListOf<User>()
        if ((list == null) || list!!.isEmpty())
        {
            iv_no_attention.visibility = View.VISIBLE
        } else {
            iv_no_attention.visibility = View.GONE
            data.addAll(list!!)
            data.add(User())
        }
        attentionAdapter?.run {
            refresh(data)
            // 关注员工布局
            val count = Math.ceil(itemCount.toDouble() / 3).toInt()
            val span = Math.min(count, 3)
            val param = rv_attention_employee.layoutParams
            param.height = span * resources.getDimensionPixelSize(R.dimen.home_attention_item_height)
            rv_attention_employee.invalidate()
        }
    }

    // Request code 1001 is matched in onActivityResult, which saves the selected users.
    private fun openContactSelector() {
        ContactActivity.Builder(this)
                .mode(ContactActivity.Mode.Multi)
                .selectUsers(attentionUsers)
                .showDepartment()
                .attachToAttention()
                .startForResult(1001)
    }

    // Sends the user ids as a JSON array such as [3,7], and on success reloads the follow list
    // from the server and then calls onFinish.
    private fun saveAttention(userIds: List<Int>) {
        val ids = Gson().toJson(userIds)
        AppClient.apiStore.saveAttentionList(ids)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any?>(this) {
                    override fun onResult(model: Any?) {

                    }

                    override fun onSuccess(model: HttpResponse<*>) {
                        loadAttentionList()
                        onFinish()
                    }
                })
    }


    // Overlay alpha grows with scroll position: with a 200 px title container and a 50 px overlay,
    // scrolling 75 px gives 75/150 = 0.5.
    private fun setupScrollListener() {
        nsv_content.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            val titleHeight = ll_home_title_container.height
            tv_title_overlay.alpha = scrollY.toFloat()/(titleHeight-tv_title_overlay.height)
        })
    }

    private fun setupClickListeners() {
        tv_todo.text = String.format(getString(R.string.main_home_todo), 0)
        val context = context
        // Listeners are attached only when the fragment has a context; the lambdas capture that
        // context for starting activities.
        if (context != null) {
            tv_todo.setOnClickListener { WorkHoldingActivity.start(context) }
            tv_plan.text = String.format(getString(R.string.main_home_plan), 0)
            tv_plan.setOnClickListener { WorkPlanActivity.start(context) }
            cl_announcement.setOnClickListener { AnnounceActivity.start(context) }
            tv_attendance.setOnClickListener { AttendanceActivity.start(context) }
            tv_attendance_statistics.setOnClickListener { AttendanceStatisticsActivity.start(context, AuthManager.getUserInfo(context)) }
            tv_fieldwork.setOnClickListener { CreateFieldworkActivity.start(context) }
            tv_company_kpi.setOnClickListener { KpiMainActivity.start(context) }
            cl_salary.setOnClickListener { SalaryActivity.start(context) }
        }
    }

    // Shows the empty-state image first, which also opens the selector, and builds the 3 column
    // grid and its adapter before any data arrives.
    private fun setupAttentionGrid() {
        iv_no_attention.visibility = View.VISIBLE
        iv_no_attention.setOnClickListener { openContactSelector() }
        val layoutManager = GridLayoutManager(context, 3)
        rv_attention_employee.layoutManager = layoutManager
        attentionAdapter = AttentionAdapter().also {
            rv_attention_employee.adapter = it
        }
        setupRecyclerScroll()
    }

    // When grid scrolling settles with its first item fully visible, flingable(true) is called on
    // the outer scroll view.
    private fun setupRecyclerScroll() {
        rv_attention_employee.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var firstVisiblePosition = -1

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && recyclerView.layoutManager is GridLayoutManager) {
                    firstVisiblePosition = (recyclerView.layoutManager as GridLayoutManager?)!!.findFirstCompletelyVisibleItemPosition()
                    if (firstVisiblePosition == 0) {
                        nsv_content.flingable(true)
                    }
                }
            }
        })
    }

    //endregion

    //region 待办计划公告工资数量查询

    private fun loadSalaryIndicator() {
        // Shows the salary dot when the salaryNotReadFlag is set and hides it otherwise; a null
        // model leaves it unchanged.
        AppClient.apiStore.findSalaryNotRead()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<Indicator>(this) {
                    override fun onResult(model: Indicator?) {
                        model?.let {
                            iv_salary_indicator.visibility = if (it.salaryNotReadFlag) View.VISIBLE else View.GONE
                        }
                    }
                })
    }

    // Same pattern as the salary dot, driven by noticeNotReadFlag.
    private fun loadNoticeIndicator() {
        AppClient.apiStore.findNoticeNotRead()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<Indicator>(this) {
                    override fun onResult(model: Indicator?) {
                        model?.let {
                            iv_announcement_indicator.visibility = if (it.noticeNotReadFlag) View.VISIBLE else View.GONE
                        }
                    }
                })
    }

    // Sums waitNum across all summaries, so entries of 2 and 3 show 5; a null model or list shows
    // 0.
    private fun loadTodoSummary() {
        AppClient.apiStore.queryWorkHoldingSummary()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<ResponseListData<WorkSummary>>(this) {
                    override fun onResult(model: ResponseListData<WorkSummary>?) {
                        var count = 0
                        model?.list?.forEach { summary -> count += summary.waitNum }

                        tv_todo.text = String.format(getString(R.string.main_home_todo), count)
                    }
                })
    }

    // Writes workPlanNotCompletedNum into the plan label.
    private fun loadPlanNumber() {
        AppClient.apiStore.queryWorkPlanNumber()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<WorkPlanNumber>(this) {
                    override fun onResult(model: WorkPlanNumber?) {
                        tv_plan.text = String.format(getString(R.string.main_home_plan), model?.workPlanNotCompletedNum)
                    }
                })
    }

    //endregion

    //region 动画

    private fun startAnimations() {
        // The early return makes repeated onResume and onHiddenChanged calls safe to stack.
        if (animating) return
        animating = true
        startBreathing(bv, true)
        startBreathing(bv_1, true)
        startBreathing(bv_2, true)
        // Each line has its own starting height range: type 1 starts between 0 and 49, type 2
        // between -199 and 0, and type 3 between -299 and -100.
        animateLine(lv, random.nextInt(50).toFloat(), 1, false, true)
        animateLine(lv_1, (-random.nextInt(200)).toFloat(), 2, false, true)
        animateLine(lv_2, (-random.nextInt(200) - 100).toFloat(), 3, false, true)
        waveView.setAnim(true)
    }

    private fun stopAnimations() {
        // The flag is cleared before cancelling because a cancelled animator also reports
        // onAnimationEnd, and that callback must see false so it does not schedule another pass.
        animating = false
        // Iterates over a copy because each line animator's end callback removes it from
        // runningAnimators during the loop.
        runningAnimators.toList().forEach { it.cancel() }
        runningAnimators.clear()
        // These calls build fresh animator sets and end them rather than touching the running
        // ones, which were cancelled just above.
        startBreathing(bv, false)
        startBreathing(bv_1, false)
        startBreathing(bv_2, false)
        animateLine(lv, random.nextInt(50).toFloat(), 1, false, false)
        animateLine(lv_1, (-random.nextInt(200)).toFloat(), 2, false, false)
        animateLine(lv_2, (-random.nextInt(200) - 100).toFloat(), 3, false, false)
        waveView.setAnim(false)
    }

    // Scales the view from 1 to 0 and back on both axes, repeating without end, each direction
    // taking 3000 ms because the set's duration is applied to both children.
    private fun startBreathing(v: View, start: Boolean) {
        val animatorX = ObjectAnimator.ofFloat(v, "scaleX", 1f, 0f)
        animatorX.repeatCount = -1
        animatorX.repeatMode = ValueAnimator.REVERSE
        val animatorY = ObjectAnimator.ofFloat(v, "scaleY", 1f, 0f)
        animatorY.repeatCount = -1
        animatorY.repeatMode = ValueAnimator.REVERSE
        val set = AnimatorSet()
        set.playTogether(animatorX, animatorY)
        set.duration = 3000
        if (start) { set.start(); runningAnimators.add(set) } else set.end()
    }

    // One pass moves the line from 70 dp left of the screen to 70 dp past its right edge while
    // moving down from speed to 270 dp plus the absolute value of speed, so with 140 px for 70 dp
    // and 400 px for 200 dp, a speed of -150 runs from -150 to 690.
    private fun animateLine(v: LineView, speed: Float, type: Int, delay: Boolean, start: Boolean) {

        val startOffset = Utils.dpToPx(mActivity, 70f).toFloat()
        val end = Utils.dpToPx(mActivity, 70f).toFloat()
        val screenWidth = mActivity.resources.displayMetrics.widthPixels

        val length = startOffset + Utils.dpToPx(mActivity, 200f) + Math.abs(speed)

        val animatorX = ObjectAnimator.ofFloat(v, "translationX", -end, screenWidth.toFloat() + end)
        val animatorY = ObjectAnimator.ofFloat(v, "translationY", speed, length)
        val set = AnimatorSet()
        set.playTogether(animatorX, animatorY)
        set.duration = 3000
        // Only follow-up passes are delayed, by up to 3000 ms, which staggers the three lines
        // after their first run.
        if (delay) {
            val delay = random.nextInt(3000).toLong()
            set.startDelay = delay
        }

        // Only started sets get the restart listener and are tracked in runningAnimators.
        if (start) {
            set.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {

                }

                // When a pass ends, the same line is restarted with a new random start height and
                // a random delay of up to 3 s, keeping the loop going for as long as animations
                // are running.
                override fun onAnimationEnd(animation: Animator) {
                    runningAnimators.remove(animation)
                    if (!animating) return
                    when(type){
                        1 -> animateLine(v, random.nextInt(50).toFloat(), 1, true, start)
                        2 -> animateLine(v, (-random.nextInt(200)).toFloat(), 2, true, start)
                        3 -> animateLine(v, (-random.nextInt(200) - 100).toFloat(), 3, true, start)
                    }
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }
            })
            set.start()
            runningAnimators.add(set)
        } else {
            set.end()
        }
    }

    //endregion

    //region 获取位置

    private fun startLocation() {
        // Without coarse location permission nothing happens, so the weather views stay as they
        // are.
        val context = context!!
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // 定位
            if (locationClient != null) {
                // Any earlier client is stopped and destroyed before a new one is made, as this
                // runs on every resume.
                locationClient!!.stopLocation()
                locationClient!!.onDestroy()
            }
            // Built on the application context so the client does not hold on to the activity.
            locationClient = AMapLocationClient(context.getApplicationContext())
            val option = AMapLocationClientOption()
            // 设置定位模式为低功耗模式AMapLocationMode.Battery_Saving
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving)
            locationClient!!.setLocationOption(option)
            // 设置定位监听
            locationClient!!.setLocationListener(AMapLocationListener { location ->
                val errorCode = location.getErrorCode()
                // On the first successful fix the client is stopped, so each start yields at most
                // one weather query.
                if (errorCode == 0) {
                    mapLocation = location
                    val cityName = location.getCity()
                    if (cityName.length > 0) {
                        // Only city names ending with the suffix are queried, with every
                        // occurrence of the suffix removed; other names give an empty string and
                        // no weather request.
                        val index = cityName.endsWith("市")
                        val city = if (index) {
                            cityName.replace("市", "")
                        } else ""
                        if (city.length > 0) {
                            queryWeather(city)

                        }
                    }
                    locationClient?.stopLocation()
                } else {
                    // Failures are counted, and the client is stopped when the count reaches
                    // exactly 10.
                    locationRetryCount++
                    if (locationRetryCount == 10) {
                        if (locationClient != null) {
                            locationClient!!.stopLocation()
                        }
                    }
                }
            })
            // The counter resets before each start so every new client gets its own 10 attempts.
            locationRetryCount = 0
            locationClient!!.startLocation()
        }
    }

    // Only callbacks with method 1 update the views; any error clears all four weather labels.
    private fun queryWeather(city: String) {
        val weather = MobAPI.getAPI("Weather") as Weather
        weather.queryByCityName(city, object : APICallback {
            override fun onSuccess(api: API?, method: Int, result: Map<String, Any>?) {
                when(method)
                {
                    1 -> updateWeather(result)
                }
            }

            override fun onError(api: API?, method: Int, throwable: Throwable?) {
                ViewUtils.textView(tv_city, "")
                ViewUtils.textView(tv_temperature, "")
                ViewUtils.textView(tv_air_condition, "")
                ViewUtils.textView(tv_pm, "")
            }
        })
    }

    private fun updateWeather(map : Map<String, Any>?) {
        // Takes the first entry of the result list and uses its city, airCondition, pollutionIndex
        // and temperature values.
        val results = map?.get("result") as ArrayList<HashMap<String, Any>>
        val result = results[0]
        val cc = "${result["city"]}"
        val condition = "${result["airCondition"]}"
        val pm = "${result["pollutionIndex"]}"
        val te = "${result["temperature"]}"
        // String templates turn a missing map value into the text null, so those are shown as
        // empty labels.
        val city = if ((cc == "null")) "" else cc
        val temperature = if ((te == "null")) "" else te
        val airCondition = if ((condition == "null")) "" else condition
        val pmValue = if ((pm == "null")) "" else pm
        ViewUtils.textView(tv_city, city)
        ViewUtils.textView(tv_temperature, temperature)
        ViewUtils.textView(tv_air_condition, airCondition)
        ViewUtils.textView(tv_pm, pmValue)
    }

    //endregion

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only a successful return from the selector opened with code 1001, sending the
        // chosen user ids to saveAttention.
        if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
            val users = ContactActivity.parseUsers(data)
            val ids = users.map { user -> user.userId }
            saveAttention(ids)
        }
    }

    // Posted when follows change elsewhere; reloads the list from the server.
    @Subscribe
    fun onAttentionChange(event: AttentionEvent) {
        loadAttentionList()
    }

    @Subscribe
    fun onPushMessageRecieve(event: PushMessage) {
        when (event.code) {
            PushMessageCode.NOTICE_MESSAGE -> loadNoticeIndicator()
            PushMessageCode.SALARY_MESSAGE -> loadSalaryIndicator()
            PushMessageCode.ACHIEVEMENT_SETTING_CODE -> { }
            PushMessageCode.OFFSITE_LOGIN -> { }
            else -> loadTodoSummary()
        }
    }
}

/*
 * Hosts four tabs that switch one container between home, work, discovery and mine fragments; each
 * fragment is created on first use and afterwards only shown or hidden. A tap stores the tab's
 * view id in selectedItemId, switches fragments and updates highlighting, and that id survives
 * recreation through the saved instance state. Creation restores the tab and schedules an update
 * check. Once permissions are granted, it also sets up the birthday greeting and push. Each resume
 * refreshes the company switch and may report activeness.
 */
package com.landanor.linkservice.ui.main

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.igexin.sdk.PushManager
import com.igexin.sdk.PushService
import com.taobao.sophix.SophixManager
import com.tbruyelle.rxpermissions2.RxPermissions
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.app.MyApplication
import com.landanor.linkservice.appupdate.UpdateAppUtil
import com.landanor.linkservice.pojo.CompanySwitch
import com.landanor.linkservice.push.CustomerPushService
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.utils.ToastUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MainActivity : KtBaseActivity() {
    /**
     * Each stays null until its tab is first opened or it is found by tag after recreation;
     * switchFragment uses that null to choose between add and show.
     */
    private var homeFragment: HomeFragment? = null
    private var workFragment: WorkFragment? = null
    private var discoveryFragment: DiscoveryFragment? = null
    private var mineFragment: MineFragment? = null
    /**
     * Id of the chosen tab view, matched by switchFragment and updateTabSelection, so only the
     * four tab ids have any effect.
     */
    private var selectedItemId: Int = 0


    //上次點擊返回鍵的時間
    private var lastBackPressTime: Long = 0

    // 上报当前日期
    private fun reportActiveness() {
        // The request runs on the io scheduler and results arrive on the main thread; only the
        // overridden onResult stamps the time.
        AppClient.apiStore
                .activeness()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<Any>(this) {
                    override fun onResult(data: Any?) {
                        AuthManager.setTodayFirstInAppActivities(this@MainActivity, System.currentTimeMillis())
                    }
                })
    }

    /**
     * Shared by every tab view: the clicked view's id selects both fragment and highlight, so tab
     * ids must equal the R.id values matched in switchFragment.
     */
    private val tabClickListener = View.OnClickListener { v ->
        selectedItemId = v.id
        switchFragment(v.id)
        updateTabSelection(v.id)
    }

    /**
     * Marks only the tab whose id matches as selected and clears the rest; an unknown id leaves
     * all four unselected.
     */
    private fun updateTabSelection(id: Int) {
        val tabs = arrayOf<TextView>(
                findViewById(R.id.tv_homepage),
                findViewById(R.id.tv_work),
                findViewById(R.id.tv_discovery),
                findViewById(R.id.tv_mine)
        )
        for (i in tabs.indices) {
            tabs[i].isSelected = tabs[i].id == id
        }
    }

    /**
     * Must run after setContentView, because switchFragment adds into R.id.container. Without
     * saved state the home tab is chosen. With saved state, fragments the system recreated are
     * picked up by tag, so they are shown again rather than added twice; a tag never added gives
     * null.
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        selectedItemId = R.id.tv_homepage
        if (savedInstanceState != null) {
            homeFragment = supportFragmentManager.findFragmentByTag(HomeFragment.TAG) as HomeFragment?
            workFragment = supportFragmentManager.findFragmentByTag(WorkFragment.TAG) as WorkFragment?
            discoveryFragment = supportFragmentManager.findFragmentByTag(DiscoveryFragment.getTAG()) as DiscoveryFragment?
            mineFragment = supportFragmentManager.findFragmentByTag(MineFragment.TAG) as MineFragment?
            selectedItemId = savedInstanceState.getInt("itemId", R.id.tv_homepage)
        }
        switchFragment(selectedItemId)
        updateTabSelection(selectedItemId)
    }

    /**
     * Fetches the company switch and stores it through AuthManager as a Gson JSON string.
     */
    private fun syncCompanySwitch() {
        AppClient.apiStore
                .findCompanySwitch()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<CompanySwitch>(this) {
                    override fun onResult(data: CompanySwitch?) {
                        // Gson turns a null result into the literal null, so a null response still
                        // overwrites the stored value.
                        AuthManager.setCompanySwitch(this@MainActivity, Gson().toJson(data))
                    }
                })
    }

    /**
     * Builds one transaction per call: the chosen fragment is added with its tag on first use,
     * then shown while every other existing fragment is hidden, so created fragments stay attached
     * and keep their state. Always returns true, even for an id matching no tab, which commits
     * nothing.
     */
    private fun switchFragment(itemId: Int): Boolean {
        val fm = supportFragmentManager
        when (itemId) {
            R.id.tv_homepage -> {
                val ft = fm.beginTransaction()
                if (homeFragment == null) {
                    homeFragment = HomeFragment.newInstance()
                    ft.add(R.id.container, homeFragment!!, HomeFragment.TAG)
                }
                if (null != homeFragment) {
                    ft.show(homeFragment!!)
                }
                if (null != workFragment) {
                    ft.hide(workFragment!!)
                }
                if (null != discoveryFragment) {
                    ft.hide(discoveryFragment!!)
                }
                if (null != mineFragment) {
                    ft.hide(mineFragment!!)
                }
                ft.commit()
                // Status bar colour can only be set from Lollipop on; home uses a colour resource,
                // the other tabs opaque black as an ARGB int.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.statusBarColor = ContextCompat.getColor(this, R.color.home_title_background)
                }
                return true
            }
            R.id.tv_work -> {
                val ft = fm.beginTransaction()
                if (workFragment == null) {
                    workFragment = WorkFragment.newInstance()
                    ft.add(R.id.container, workFragment!!, WorkFragment.TAG)
                }
                if (null != homeFragment) {
                    ft.hide(homeFragment!!)
                }
                if (null != workFragment) {
                    ft.show(workFragment!!)
                }
                if (null != discoveryFragment) {
                    ft.hide(discoveryFragment!!)
                }
                if (null != mineFragment) {
                    ft.hide(mineFragment!!)
                }
                ft.commit()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.statusBarColor = 0xFF000000.toInt()
                }
                return true
            }
            R.id.tv_discovery -> {
                val ft = fm.beginTransaction()
                if (discoveryFragment == null) {
                    discoveryFragment = DiscoveryFragment.newInstance()
                    ft.add(R.id.container, discoveryFragment!!, DiscoveryFragment.getTAG())
                }
                if (null != homeFragment) {
                    ft.hide(homeFragment!!)
                }
                if (null != workFragment) {
                    ft.hide(workFragment!!)
                }
                if (null != discoveryFragment) {
                    ft.show(discoveryFragment!!)
                }
                if (null != mineFragment) {
                    ft.hide(mineFragment!!)
                }
                ft.commit()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.statusBarColor = 0xFF000000.toInt()
                }
                return true
            }
            R.id.tv_mine -> {
                val ft = fm.beginTransaction()
                if (mineFragment == null) {
                    mineFragment = MineFragment.newInstance()
                    ft.add(R.id.container, mineFragment!!, MineFragment.TAG)
                }
                if (null != homeFragment) {
                    ft.hide(homeFragment!!)
                }
                if (null != workFragment) {
                    ft.hide(workFragment!!)
                }
                if (null != discoveryFragment) {
                    ft.hide(discoveryFragment!!)
                }
                if (null != mineFragment) {
                    ft.show(mineFragment!!)
                }
                ft.commit()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.statusBarColor = 0xFF000000.toInt()
                }
                return true
            }
        }
        return true
    }

    // 生日弹框：今日首次进入应用且当天是生日时，延迟显示BirthActivity
    private fun showBirthdayGreeting() {
        // The greeting opens three seconds later through the application handler; if that handler
        // is null nothing is posted.
        if (AuthManager.isTodayFirstInAppTime(mActivity) && AuthManager.isTodayBirth(mActivity)) {
            MyApplication.handler?.postDelayed({
                startActivity(Intent(mActivity, BirthActivity::class.java))
            }, 3000)
        }
    }

    /**
     * Casts every direct child of the tabs layout to TextView, so every child there must be a
     * TextView carrying a tab id.
     */
    private fun bindTabClicks() {
        val tabs = findViewById<LinearLayout>(R.id.tabs)!!
        for (i in 0 until tabs.childCount) {
            (findViewById<LinearLayout>(R.id.tabs)!!.getChildAt(i) as TextView).setOnClickListener(tabClickListener)
        }
    }

    companion object {
        /**
         * CLEAR_TOP finishes activities above an existing instance in the task when one is
         * present.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
    }

                /**
                 * A press more than 1000 ms after the last one only shows a hint and records the
                 * time. For example, presses at 5000 and 5600 ms exit on the second press, while
                 * presses at 5000 and 6200 ms only repeat the hint.
                 */
                override fun onBackPressed() {
                        val now = System.currentTimeMillis()
                        if (now - lastBackPressTime > 1000) {
                            ToastUtils.showShort(this, "再按一次退出程序")
                            lastBackPressTime = now
                            return
                        }
                        // When a patch has flagged that a relaunch is needed, SophixManager kills
                        // the process on exit, so the next launch starts fresh.
                        if (MyApplication.newPatchNeedRelaunch) {
                            SophixManager.getInstance().killProcessSafely()
                        }
                        super.onBackPressed()
                    }

                override fun onCreate(savedInstanceState: Bundle?) {
                        super.onCreate(savedInstanceState)
                        setContentView(R.layout.activity_main)
                        restoreState(savedInstanceState)

                        bindTabClicks()

                        //延迟启动应用更新
                        MyApplication.handler?.postDelayed({
                            // The update check runs five seconds after creation on the application
                            // handler; a null handler schedules nothing.
                            UpdateAppUtil.checkUpdate(this, packageName)
                        }, 5000)

                        // RxPermissions emits a single flag that is true only if all four
                        // permissions are granted. Denying any one skips both the greeting and
                        // push setup for this launch.
                        val rxPermissions = RxPermissions(this)
                        rxPermissions
                                .request(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                                .subscribe { granted ->
                                    if (granted) {
                                        // 生日弹框
                                        showBirthdayGreeting()
                                        //              初始化个推
                                        PushManager.getInstance().initialize(this.applicationContext, PushService::class.java)
                                        // 注册接收消息类
                                        PushManager.getInstance().registerPushIntentService(this.applicationContext, CustomerPushService::class.java)
                                    }
                                }
                    }

                /**
                 * The company switch is refetched on every return to the foreground; activeness is
                 * reported only while isTodayFirstInAppActivities holds.
                 */
                override fun onResume() {
                        super.onResume()
                        // 获取公司开关配置
                        syncCompanySwitch()
                        if (AuthManager.isTodayFirstInAppActivities(this)) {
                            // 上报当前日期
                            reportActiveness()
                        }
                    }


                /**
                 * Saves the chosen tab under the key restoreState reads; the fragments themselves
                 * are restored by the fragment manager and found again by tag.
                 */
                override fun onSaveInstanceState(outState: Bundle?) {
                        super.onSaveInstanceState(outState)
                        outState?.putInt("itemId", selectedItemId)
                    }
}

/*
 * Boots the app process: hot-fix patching is set up as soon as the base context is attached.
 * onCreate then asks for new patches, publishes the application context and a main-thread Handler
 * in companion fields, and initializes storage, the unique code, analytics, leak detection and
 * WeChat registration. Activity lifecycle callbacks keep the ActivityManager registry in step and
 * count starts and stops to tell when the app has gone to the background. PatchLoadListener sets
 * newPatchNeedRelaunch; while it is true, the stop of the last visible activity kills the process
 * so the patch applies on the next launch.
 */
package com.landanor.linkservice.app

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.support.multidex.MultiDexApplication
import android.util.Log

import com.mob.MobSDK
import com.squareup.leakcanary.LeakCanary
import com.taobao.sophix.SophixManager
import com.umeng.analytics.MobclickAgent
import com.landanor.linkservice.utils.ActivityManager
import com.landanor.linkservice.weixin.WeiXinRegister

import org.litepal.LitePal

class MyApplication : MultiDexApplication() {

    companion object {
        /**
         * Set in onCreate, so anything reading it earlier, such as code run from
         * attachBaseContext, gets null.
         */
        var context: Context? = null

        /**
         * Created in onCreate on the main thread, so it posts to the main looper.
         */
        var handler: Handler? = null

        //是否需要重新启动app加载补丁
        var newPatchNeedRelaunch:Boolean = false
    }

    private fun initLeakCanary() {
        // Returns early in the analyzer process so the heap-analysis process never installs its
        // own watcher.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return
        }
        LeakCanary.install(this)

    }

    private fun initUmeng() {
        // Uses the companion context, so this must run after onCreate assigns it.
        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL)

        try {
            val appInfo = packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA)
            // A missing channel falls back to test_debug when the config is built; a missing
            // package only logs a warning and leaves analytics unstarted.
            val channelName = appInfo.metaData.getString("UMENG_CHANNEL")
            val appKey = appInfo.metaData.getString("UMENG_APPKEY")
            MobclickAgent.startWithConfigure(
                    MobclickAgent.UMAnalyticsConfig(context, appKey, channelName ?: "test_debug"))
            MobclickAgent.setCatchUncaughtExceptions(true)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            val msg = "initUmeng error $e"
            Log.w("MobclickAgent", msg)
        }

    }

    private fun initUniqueCode() {
        AuthManager.setUniqueCode(this)
    }

    /**
     * 初始化热修复
     */
    private fun initSophix() {
        // Falls back to 1.0.0 if the package info lookup throws.
        val version: String = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            "1.0.0"
        }

        SophixManager.getInstance().setContext(this)
                .setAppVersion(version)
                .setAesKey(null)
                .setEnableDebug(false)
                .setPatchLoadStatusStub(PatchLoadListener)
                .initialize()
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Runs before onCreate, so the patch manager is ready before queryAndLoadNewPatch and the
        // other initializers.
        initSophix()
    }

    fun exit() {
        // Finishes only the activities the lifecycle callbacks registered; the process keeps
        // running.
        ActivityManager.instance().finishAllActivity()
    }

    /**
     * Started minus stopped equals the visible activities: A starts (1,0), B starts (2,0), A stops
     * (2,1) is still visible, and B stops (2,2) means background.
     */
    private var startedActivityCount = 0
    private var stoppedActivityCount = 0

    fun isApplicationVisible(): Boolean {
        return startedActivityCount > stoppedActivityCount
    }

    override fun onCreate() {
        super.onCreate()
        // The result arrives later through PatchLoadListener, which may set newPatchNeedRelaunch.
        SophixManager.getInstance().queryAndLoadNewPatch()
        context = this
        handler = Handler()
        LitePal.initialize(this)
        initUniqueCode()
        MobSDK.init(this)
        initUmeng()
        initLeakCanary()

        WeiXinRegister.registerToWeiXin(this)

        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityResumed(activity: Activity) {
            }

            override fun onActivityStarted(activity: Activity) {
                startedActivityCount++
            }

            override fun onActivityDestroyed(activity: Activity) {
                ActivityManager.instance().removeActivity(activity)
            }

            override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle?) {
            }

            override fun onActivityStopped(activity: Activity) {
                // Counted before the check, so the last stop sees equal counts and reports the app
                // as not visible.
                stoppedActivityCount++
                if (!isApplicationVisible()) {
                    //应用退到后台时重新启动app加载补丁
                    if (newPatchNeedRelaunch) {
                        Log.i("SophixStubApplication", "PatchStatus.CODE_LOAD_RELAUNCH-->killProcessSafely")
                        SophixManager.getInstance().killProcessSafely()
                    }
                }
            }

            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
                ActivityManager.instance().addActivity(activity)
            }
        })

        // CrashHandler reads the current default handler when it is first touched, so installing
        // it last lets it chain to any handler set by the initializers above.
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler)
    }
}

/*
 * Receives patch-load results from the hot-fix manager that MyApplication.initSophix configures. A
 * success clears the relaunch flag. A relaunch-needed result sets it, so MyApplication kills the
 * process once it goes to the background. An engine failure clears the local patches. Any other
 * code is only logged.
 */
package com.landanor.linkservice.app

import android.util.Log

import com.taobao.sophix.SophixManager
import com.taobao.sophix.listener.PatchLoadStatusListener

/**
 * 热修复加载补丁回调监听
 */
object PatchLoadListener : PatchLoadStatusListener {
    override fun onLoad(mode: Int, code: Int, info: String?, handlerCode: Int) {
        // 补丁加载回调通知
        Log.i("MyApplication", "patch onLoad code:$code,info:$info")
        when (code) {
            1 -> {
                // 表明补丁加载成功
                Log.i("MyApplication", "PatchStatus.CODE_LOAD_SUCCESS")
                MyApplication.newPatchNeedRelaunch = false
            }
            12 -> {
                // 表明新补丁生效需要重启. 开发者可提示用户或者强制重启;
                // 建议: 用户可以监听进入后台事件, 然后应用自杀
                MyApplication.newPatchNeedRelaunch = true
                Log.i("MyApplication", "PatchStatus.CODE_LOAD_RELAUNCH")
            }
            13 -> {
                // 内部引擎异常, 推荐此时清空本地补丁, 防止失败补丁重复加载
                Log.e("MyApplication", "PatchStatus.CODE_LOAD_FAIL-->cleanPatches")
                SophixManager.getInstance().cleanPatches()
            }
        }
    }
}

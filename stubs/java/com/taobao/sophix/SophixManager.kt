// A stand-in for the Sophix hot-patch service, written for this project: there is no patch server, so no patch is ever loaded.
package com.taobao.sophix

import android.app.ActivityManager
import android.app.Application
import android.util.Log
import com.taobao.sophix.listener.PatchLoadStatusListener

class SophixManager private constructor() {
    private var app: Application? = null
    private var appVersion: String? = null
    private var debug = false
    private var listener: PatchLoadStatusListener? = null

    fun setContext(app: Application) = apply { this.app = app }

    fun setAppVersion(version: String) = apply { appVersion = version }

    /** The key would decrypt downloaded patches; none are downloaded. */
    fun setAesKey(key: String?) = apply { }

    fun setEnableDebug(enable: Boolean) = apply { debug = enable }

    fun setPatchLoadStatusStub(listener: PatchLoadStatusListener) = apply { this.listener = listener }

    fun initialize() {
        if (debug) Log.d(TAG, "initialized for version $appVersion: no local patch")
    }

    /** Asks for a new patch; the answer is always that there is none (not a load, relaunch or failure code). */
    fun queryAndLoadNewPatch() {
        listener?.onLoad(0, CODE_NO_NEW_PATCH, "no new patch for version $appVersion", 0)
    }

    /**
     * Ends the app by finishing and removing its tasks. The process itself is left to the system:
     * no patch is ever loaded here, so nothing needs a fresh process, and a host running the app
     * in its own process (Robolectric) must not be killed.
     */
    fun killProcessSafely() {
        Log.i(TAG, "killProcessSafely: finishing the app's tasks")
        app?.getSystemService(ActivityManager::class.java)?.appTasks?.forEach { it.finishAndRemoveTask() }
    }

    /** Deletes the local patches; this stand-in never stores any. */
    fun cleanPatches() {
        if (debug) Log.d(TAG, "cleanPatches: no local patch")
    }

    companion object {
        /** Reported by queryAndLoadNewPatch; the app's listener acts only on 1, 12 and 13. */
        const val CODE_NO_NEW_PATCH = 6
        private const val TAG = "Sophix"
        private val instance = SophixManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

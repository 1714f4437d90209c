// A small replacement for RxPermissions written for this project.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import io.reactivex.Observable
import io.reactivex.subjects.AsyncSubject

/**
 * Asks the platform for permissions through a headless fragment of the activity, which receives
 * onRequestPermissionsResult. request() emits once: true when every permission is granted.
 */
class RxPermissions(private val activity: FragmentActivity) {

    private val fragment: RxPermissionsFragment by lazy {
        val manager = activity.supportFragmentManager
        manager.findFragmentByTag(TAG) as RxPermissionsFragment? ?: RxPermissionsFragment().also {
            manager.beginTransaction().add(it, TAG).commitNowAllowingStateLoss()
        }
    }

    fun request(vararg permissions: String): Observable<Boolean> = Observable.defer {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) Observable.just(true) else fragment.request(missing.toTypedArray())
    }

    private companion object {
        const val TAG = "RxPermissions"
    }
}

/** Holds the open requests until the platform delivers their results. */
class RxPermissionsFragment : Fragment() {

    private val pending = HashMap<Int, AsyncSubject<Boolean>>()
    private var nextCode = 1

    fun request(permissions: Array<String>): Observable<Boolean> {
        val code = nextCode++ and 0xff
        val result = AsyncSubject.create<Boolean>()
        pending[code] = result
        requestPermissions(permissions, code)
        return result
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val result = pending.remove(requestCode) ?: return
        result.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        result.onComplete()
    }
}

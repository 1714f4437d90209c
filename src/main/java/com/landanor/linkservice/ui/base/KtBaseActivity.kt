/*
 * Base activity that reports page start and end to MobclickAgent and keeps Rx subscriptions in one
 * CompositeDisposable, made on first use and cleared in onDestroy. It shows a single LoadingDialog
 * fragment and makes the toolbar home button act as back.
 */
package com.landanor.linkservice.ui.base

import android.app.Activity
import android.support.annotation.LayoutRes
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

import com.umeng.analytics.MobclickAgent
import com.landanor.linkservice.view.LoadingDialog

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class KtBaseActivity : AppCompatActivity(), BaseInterface {

    /**
     * Created on the first addDisposable call; if nothing was added it stays null and dispose does
     * nothing.
     */
    private var disposables: CompositeDisposable? = null
    /**
     * Set only in setContentView(Int), so reading it earlier throws; the other setContentView
     * overloads leave it unset.
     */
    @Deprecated(message = "use context directly please")
    protected lateinit var mActivity: Activity
    var loadingDialog: LoadingDialog? = null


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                super.onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        MobclickAgent.onPageStart(javaClass.simpleName)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
        MobclickAgent.onPageEnd(javaClass.simpleName)
    }

    override fun dispose() {
        if (disposables != null) {
            if (!disposables!!.isDisposed) {
                // clear, not dispose, keeps the container usable, so subscriptions added after
                // this call are still tracked.
                disposables?.clear()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        dispose()
    }

    override fun setContentView(@LayoutRes layoutResID: Int) {
        super.setContentView(layoutResID)
        this.mActivity= this
    }

    override fun showProgressDialog() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog()
        }
        // Skips a second show while the dialog is already attached, so no duplicate fragment is
        // added under the tag.
        if (loadingDialog!!.isAdded) {
            return
        }
        loadingDialog!!.show(supportFragmentManager, "activity")
    }

    override fun dismissProgressDialog() {
        if (loadingDialog != null) {
            loadingDialog!!.dismiss()
            // Dropping the instance means the next showProgressDialog builds a fresh dialog.
            loadingDialog = null
        }
    }

    override fun addDisposable(disposable: Disposable) {
        if (disposables == null) {
            disposables = CompositeDisposable()
        }
        disposables!!.add(disposable)
    }

}

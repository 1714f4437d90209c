/*
 * Base fragment following KtBaseActivity: page analytics on resume and pause, a
 * CompositeDisposable cleared in onDestroy, and a LoadingDialog shown in the child fragment
 * manager under the tag "LoadingDialog". Both dialog calls swallow every exception.
 */
package com.landanor.linkservice.ui.base

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment

import com.umeng.analytics.MobclickAgent
import com.landanor.linkservice.view.LoadingDialog

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class KtBaseFragment : Fragment(), BaseInterface {

    private var loadingDialog: LoadingDialog? = null
    @Deprecated(message = "use context directly please.")
    protected lateinit var mActivity: KtBaseActivity

    private val disposables = CompositeDisposable()

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // mActivity is set only when the host is a KtBaseActivity; under any other host it stays
        // uninitialized, and reading it throws.
        if (context is KtBaseActivity) {
            mActivity = context as KtBaseActivity
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the dialog is looked up by the same tag that showProgressDialog uses;
        // if none was restored, a new instance is created.
        loadingDialog = if (savedInstanceState == null) {
            LoadingDialog()
        } else {
            childFragmentManager.findFragmentByTag("LoadingDialog") as LoadingDialog? ?: LoadingDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart(javaClass.simpleName)
    }


    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(javaClass.simpleName)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        dispose()
    }

    override fun showProgressDialog() {
        try {
            if (loadingDialog != null && !loadingDialog!!.isAdded) {
                if (loadingDialog != null) {
                    loadingDialog?.show(childFragmentManager, "LoadingDialog")
                }
            }
        } catch (e: Exception) {
        }
    }

    override fun dismissProgressDialog() {
        try {
            // Only a dialog that has been shown, even while its transaction is still pending, is
            // dismissed, and the instance is kept so it can be shown again.
            if (loadingDialog != null && loadingDialog!!.fragmentManager != null) {
                loadingDialog?.dismiss()
            }
        } catch (e: Exception) {
        }
    }


    override fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    override fun dispose() {
        // clear keeps the composite reusable, so subscriptions added later are still tracked.
        disposables.clear()
    }
}

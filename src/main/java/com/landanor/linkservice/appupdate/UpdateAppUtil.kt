package com.landanor.linkservice.appupdate

import com.landanor.linkservice.pojo.AppVersion
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.mine.UpdateHintActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Asks the update host for the newest version of the package and, when its versionCode is above
 * the installed one, opens UpdateHintActivity with it. Nothing is asked while a download runs.
 */
object UpdateAppUtil {
    fun checkUpdate(activity: KtBaseActivity, packageName: String) {
        if (UpdateConstants.versionDownloadingFlag) return
        AppClient.apiStore.getApkInfo(packageName, UpdateConstants.isTestVersion)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<AppVersion?>(activity) {
                    override fun onResult(model: AppVersion?) {
                        val installed = activity.packageManager.getPackageInfo(packageName, 0).versionCode
                        if (model != null && model.versionCode > installed && !activity.isFinishing) {
                            UpdateHintActivity.start(activity, model)
                        }
                    }
                })
    }
}

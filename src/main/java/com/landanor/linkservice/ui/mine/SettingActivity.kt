/*
 * Settings screen that links to the account binding, password change, feedback and about pages,
 * and handles cache clearing and logout behind confirmation dialogs. The cache size is read once
 * while the views are set up. Clearing the cache hides the size label rather than reading the size
 * again. Logout first asks the patch manager for a new patch, then sends the logout request. On
 * success it clears the stored login, opens the login screen and closes settings.
 */
package com.landanor.linkservice.ui.mine

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View

import com.taobao.sophix.SophixManager
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.app.MyApplication
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.login.LoginActivity
import com.landanor.linkservice.utils.DataCleanManager
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.view.SureOrCancelDialog
import com.landanor.linkservice.view.TitleBar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_setting.*

/**
 * 设置页面。
 */
class SettingActivity : KtBaseActivity() {
    // Created on the main thread, so work posted to it runs there after the dialog's click
    // handling returns.
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        initViews()
    }

    private fun initViews() {
        tb_setting.setTitle(R.string.str_setting)
        tb_setting.style(TitleBar.STYLE.BLUE)
        tv_bind_account.setOnClickListener { startActivity(Intent(this, BindAccountActivity::class.java)) }//绑定账号
        tv_modify_password.setOnClickListener { startActivity(Intent(this, ModifyPasswordActivity::class.java)) }//修改密码
        cl_clear_cache.setOnClickListener { //清除缓存
            val sureOrCancel = SureOrCancelDialog.newInstance("确定清除缓存？")
            sureOrCancel.setOnSureClickListener {
                handler.post {
                    DataCleanManager.cleanCacheData(this)
                    ToastUtils.showShort(this, "成功清除缓存！")
                    tv_cache_size.visibility = View.GONE
                }
            }
            sureOrCancel.show(supportFragmentManager, "clearCache")
        }
        tv_feedback.setOnClickListener { startActivity(Intent(this, FeedbackActivity::class.java)) }  //意见反馈
        tv_about_us.setOnClickListener { startActivity(Intent(this, AboutUsActivity::class.java)) }   //关于我们
        tv_quit_login.setOnClickListener {
            SureOrCancelDialog.newInstance("确定退出登录？")
                    .apply { setOnSureClickListener { logout() } }
                    .show(supportFragmentManager, "logout")
        }

        // Only the exact text "0K" hides the label. Any other returned text is shown unchanged.
        val totalCacheSize = DataCleanManager.getTotalCacheSize(this)
        if (totalCacheSize == "0K") {
            tv_cache_size.visibility = View.GONE
        } else {
            tv_cache_size.visibility = View.VISIBLE
            tv_cache_size.text = totalCacheSize
        }
    }

    // If the application flag says a new patch needs a relaunch, the process is killed before the
    // logout request is sent. The request uses the stored user's id, and the local login is
    // cleared only after the server call succeeds.
    private fun logout() {
        SophixManager.getInstance().queryAndLoadNewPatch()
        if (MyApplication.newPatchNeedRelaunch) SophixManager.getInstance().killProcessSafely()
        AppClient.apiStore
                .logout(AuthManager.getUserInfo(this).userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any?>(this){
                    override fun onResult(data: Any?) {
                        AuthManager.quitLogin(this@SettingActivity)
                        LoginActivity.start(this@SettingActivity)
                        finish()
                    }
                })
    }

}

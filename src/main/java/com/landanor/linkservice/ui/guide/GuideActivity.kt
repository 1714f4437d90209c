/*
 * Shows the first-launch guide as a full-screen pager of four GuideFragment pages, each built from
 * one background and three center images. Only the last page has a click listener. Tapping it
 * opens the main or login screen, closes this activity and clears the first-launch flag that
 * SplashActivity reads, so the guide is skipped on later launches.
 */
package com.landanor.linkservice.ui.guide

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.WindowManager
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.ui.base.FragmentAdapter
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.login.LoginActivity
import com.landanor.linkservice.ui.main.MainActivity
import com.landanor.linkservice.utils.SharedPreferencesUtils
import kotlinx.android.synthetic.main.activity_guide.*

class GuideActivity : KtBaseActivity() {

    private fun setupViewPager() {

        val viewPagerAdapter = FragmentAdapter(supportFragmentManager,
                ArrayList<Fragment>().apply {
                    add(GuideFragment.newInstance(R.drawable.bg_first, R.drawable.guide_company, R.drawable.guide_call, R.drawable.guide_team))
                    add(GuideFragment.newInstance(R.drawable.bg_second, R.drawable.guide_outside, R.drawable.guide_computer, R.drawable.guide_location))
                    add(GuideFragment.newInstance(R.drawable.bg_third, R.drawable.guide_worker, R.drawable.guide_email, R.drawable.guide_care))
                    // This is the only page given a listener, so taps on the first three pages do
                    // nothing.
                    add(GuideFragment.newInstance(R.drawable.bg_fourth, R.drawable.guide_date, R.drawable.guide_megaphone, R.drawable.guide_chat).apply {
                        setOnClickListener(object : GuideFragment.OnClickListener {
                            override fun onClick() {
                                navigateToHome()
                                // This still runs after finish() in navigateToHome, because finish
                                // only schedules the close and does not return early.
                                markFirstLaunchDone()
                            }
                        })
                    })

                })
        view_pager.adapter = viewPagerAdapter
    }

    /**
     * 已登录则进入主页，否则进入登录页
     */
    private fun navigateToHome() {
        if (AuthManager.isLogin(mActivity)) {
            startActivity(Intent(mActivity, MainActivity::class.java))
        } else {
            startActivity(Intent(mActivity, LoginActivity::class.java))
        }
        // Finishing removes the guide from the back stack, so pressing Back on the next screen
        // does not return here.
        finish()
    }

    private fun markFirstLaunchDone() {
        SharedPreferencesUtils.setIsAppFirstIn(mActivity, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_guide)
        setupViewPager()
    }
}

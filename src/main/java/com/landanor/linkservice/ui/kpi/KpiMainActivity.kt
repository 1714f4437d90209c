/*
 * Hosts two KPI tabs, score record and rank, as fragments in one container, with two checked text
 * views as tab buttons. Each fragment is created lazily. An existing fragment with its tag is
 * reused, and otherwise a new one is added. Switching shows one fragment and hides the other.
 * onCreate sets the content view before initViews, because the synthetic view references need the
 * inflated layout.
 */
package com.landanor.linkservice.ui.kpi

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.landanor.linkservice.R
import com.landanor.linkservice.ui.base.KtBaseActivity
import kotlinx.android.synthetic.main.activity_kpi_main.*
import org.jetbrains.anko.intentFor

class KpiMainActivity : KtBaseActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(context.intentFor<KpiMainActivity>())
        }
    }


    /**
     * Looking up the tag first avoids adding a second copy when the manager already holds the
     * fragment, as after recreation.
     */
    private val kpiScoreRecordFragment: KpiScoreRecordFragment by lazy {
        supportFragmentManager.findFragmentByTag("score") as? KpiScoreRecordFragment
                ?: KpiScoreRecordFragment.newInstance().also {
                    supportFragmentManager.addFragment(it, "score")
                }
    }
    private val kpiRankFragment: KpiRankFragment by lazy {
        supportFragmentManager.findFragmentByTag("rank") as? KpiRankFragment
                ?: KpiRankFragment.newInstance().also {
                    supportFragmentManager.addFragment(it, "rank")
                }
    }

    private fun initViews() {
        iv_back.setOnClickListener { onBackPressed() }
        // On API 21 and up the content is laid out behind a transparent status bar. API 19–20 uses
        // a translucent status bar, and lower versions change nothing.
        if (Build.VERSION.SDK_INT >= 21) {
            var flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.apply {
                decorView.systemUiVisibility = flag
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = Color.TRANSPARENT
            }
        } else if (Build.VERSION.SDK_INT >= 19)
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        // The activity always opens on the score tab, even after recreation, matching the
        // showScoreTab call in onCreate.
        ctv_kpi_score.isChecked = true
        ctv_kpi_rank.isChecked = false
        ctv_kpi_score.setOnClickListener {
            // Clicking the checked tab does nothing. Otherwise both views toggle, so exactly one
            // stays checked.
            if (ctv_kpi_score.isChecked) return@setOnClickListener
            ctv_kpi_score.toggle()
            ctv_kpi_rank.toggle()
            showScoreTab()
        }
        ctv_kpi_rank.setOnClickListener {
            if (ctv_kpi_rank.isChecked) return@setOnClickListener
            ctv_kpi_score.toggle()
            ctv_kpi_rank.toggle()
            showRankTab()
        }
    }

    /**
     * Touching both lazy properties creates and adds both fragments on the first call, so the
     * hidden one is attached too.
     */
    private fun showScoreTab() {
        supportFragmentManager.beginTransaction()
                .show(kpiScoreRecordFragment)
                .hide(kpiRankFragment)
                .commit()
    }

    private fun showRankTab() {
        supportFragmentManager.beginTransaction()
                .hide(kpiScoreRecordFragment)
                .show(kpiRankFragment)
                .commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kpi_main)
        initViews()
        showScoreTab()
    }
}

/*
 * Hosts one assessment. It takes a KpiAchievement and a selfAssess flag from the launching intent
 * and puts both into an activity-scoped AssessmentViewModel. It then adds the user header fragment
 * and the assessment fragment, which read that shared model. Pressing back asks for confirmation
 * while the side being assessed is unfinished.
 */
package com.landanor.linkservice.ui.kpi

import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle

import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.KpiAchievement
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.kpi.viewmodel.AssessmentViewModel
import com.landanor.linkservice.view.SureOrCancelDialog

import kotlinx.android.synthetic.main.activity_kpi_assessment.*

import org.jetbrains.anko.startActivity

class AssessmentActivity : KtBaseActivity() {
    override fun onBackPressed() {
        val data = intent.getParcelableExtra<KpiAchievement>("data")
        // Defaults to true, as in start and onCreate, so a missing flag is treated as a self
        // assessment.
        val booleanExtra = intent.getBooleanExtra("selfAssess",true)
        // Leave directly if the current side's assessment is already completed; otherwise confirm first
        if(data==null || data.achievementUser.run { employeeCompleted&&booleanExtra || leaderCompleted&&!booleanExtra }){
            super.onBackPressed()
        }else{
            // For example, selfAssess false with leaderCompleted false lands here; confirming
            // calls super directly, so the check is not repeated.
            SureOrCancelDialog.newInstance("退出将导致评价信息丢失，确定退出？")
                    .apply { setOnSureClickListener {
                        super.onBackPressed()
                    } }
                    .show(supportFragmentManager,"ExitPageDialog")
        }
    }
    companion object {
        fun start(context: Context,data: KpiAchievement?, selfAssess: Boolean = true) {
            context.startActivity<AssessmentActivity>("data" to data,"selfAssess" to selfAssess)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kpi_assessment)
        val achievement = intent.getParcelableExtra<KpiAchievement>("data")
        val selfAssess = intent.getBooleanExtra("selfAssess",true)
        val viewModel = ViewModelProviders.of(this).get(AssessmentViewModel::class.java)
        // A null achievement leaves the model unset, and onBackPressed then exits without asking.
        achievement?.let { viewModel.updateAchievement(it) }
        viewModel.updateSelfAssess(selfAssess)
        title_bar.setTitle("评价详情")
        supportFragmentManager.beginTransaction()
                .replace(R.id.fl_user_container, AssessUserFragment.newInstance(), "user")
                .replace(R.id.fl_container, AssessmentFragment.newInstance(), "assess")
                .commit()
    }
}

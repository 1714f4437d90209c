/*
 * Shows one kind of pending work item on a single-frame screen. The caller passes a WorkTypeEnum
 * through start, and onCreate reads it back from the intent extra "type". It titles the page with
 * the type's typeString and puts the matching fragment into fl_container.
 */
package com.landanor.linkservice.ui.work.hold

import android.content.Context
import android.os.Bundle
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.work.WorkTypeEnum
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.work.fragment.ApplyFragment
import com.landanor.linkservice.ui.work.fragment.BaseWorkFragment
import com.landanor.linkservice.ui.work.fragment.LeaveFragment
import com.landanor.linkservice.ui.work.fragment.LoanFragment
import com.landanor.linkservice.ui.work.fragment.ReimburseFragment
import com.landanor.linkservice.ui.work.fragment.TaskFragment
import com.landanor.linkservice.ui.work.fragment.WorkFragmentFactory
import com.landanor.linkservice.view.TitleBar
import org.jetbrains.anko.intentFor

class WorkHoldingDetailActivity : KtBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_single_frame)

        // The extra is cast with no null check, so the activity must be launched through start or
        // with the same "type" key.
        val type = intent.getSerializableExtra("type") as WorkTypeEnum
        (findViewById<TitleBar>(R.id.title_bar)).setTitle(type.typeString)

        supportFragmentManager.beginTransaction().replace(R.id.fl_container, createFragment(type), "work").commit()
    }

    private fun createFragment(wte: WorkTypeEnum): BaseWorkFragment {
        val c: Class<out BaseWorkFragment>
        when (wte) {
            WorkTypeEnum.task -> c = TaskFragment::class.java
            WorkTypeEnum.loan -> c = LoanFragment::class.java
            WorkTypeEnum.reimburse -> c = ReimburseFragment::class.java
            WorkTypeEnum.leave -> c = LeaveFragment::class.java
            WorkTypeEnum.apply -> c = ApplyFragment::class.java
            else -> return TaskFragment()
        }
        return WorkFragmentFactory.newFragment(c, true)
    }

    companion object {

        fun start(context: Context, type: WorkTypeEnum) {
            context.startActivity(context.intentFor<WorkHoldingDetailActivity>("type" to type))
        }
    }
}

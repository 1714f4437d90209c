/*
 * Shows a chooser of work item types, and each choice opens the matching create screen. Every
 * option starts its activity and then finishes this one, so pressing back from a create screen
 * skips the chooser. The cancel icon only closes it.
 */
package com.landanor.linkservice.ui.work

import android.content.Intent
import android.os.Bundle
import com.landanor.linkservice.R
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.work.create.CreateApplyActivity
import com.landanor.linkservice.ui.work.create.CreateJournalActivity
import com.landanor.linkservice.ui.work.create.CreateLeaveActivity
import com.landanor.linkservice.ui.work.create.CreateLoanActivity
import com.landanor.linkservice.ui.work.create.CreateReimburseActivity
import com.landanor.linkservice.ui.work.create.CreateTaskActivity
import kotlinx.android.synthetic.main.activity_work_add.*

class WorkAddActivity : KtBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_work_add)

        // Cancel just finishes, without starting anything.
        iv_cancel.setOnClickListener { finish() }
        tv_task.setOnClickListener {
            // startActivity comes before finish so the new screen is queued while this activity
            // still has a valid context.
            startActivity(Intent(mActivity, CreateTaskActivity::class.java))
            finish()
        }
        tv_journal.setOnClickListener {
            startActivity(Intent(mActivity, CreateJournalActivity::class.java))
            finish()
        }
        tv_loan.setOnClickListener {
            startActivity(Intent(mActivity, CreateLoanActivity::class.java))
            finish()
        }
        tv_leave.setOnClickListener {
            startActivity(Intent(mActivity, CreateLeaveActivity::class.java))
            finish()
        }
        tv_reimburse.setOnClickListener {
            startActivity(Intent(mActivity, CreateReimburseActivity::class.java))
            finish()
        }
        tv_apply.setOnClickListener {
            startActivity(Intent(mActivity, CreateApplyActivity::class.java))
            finish()
        }
    }

}

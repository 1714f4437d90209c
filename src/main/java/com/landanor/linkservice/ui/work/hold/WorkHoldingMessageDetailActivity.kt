/*
 * Shows the detail screen for one work type. start puts a WorkTypeEnum under the "type" extra, and
 * onCreate reads it back. onCreate then sets the title bar from its typeString and places the
 * fragment chosen by createFragment into fl_container under the tag "work". The extra must be
 * present and must be a WorkTypeEnum, because onCreate casts it to a non-null type.
 */
package com.landanor.linkservice.ui.work.hold

import android.content.Context
import android.os.Bundle
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.work.WorkTypeEnum
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.work.fragment.ApplyFragment
import com.landanor.linkservice.ui.work.fragment.BaseWorkFragment
import com.landanor.linkservice.ui.work.fragment.FieldworkFragment
import com.landanor.linkservice.ui.work.fragment.JournalFragment
import com.landanor.linkservice.ui.work.fragment.LeaveFragment
import com.landanor.linkservice.ui.work.fragment.LoanFragment
import com.landanor.linkservice.ui.work.fragment.ReimburseFragment
import com.landanor.linkservice.ui.work.fragment.TaskFragment
import com.landanor.linkservice.ui.work.fragment.WorkFragmentFactory
import kotlinx.android.synthetic.main.activity_common_single_frame.*
import org.jetbrains.anko.intentFor

class WorkHoldingMessageDetailActivity : KtBaseActivity() {
    /**
     * Maps each listed type to its fragment class and builds it through WorkFragmentFactory with
     * both flags set to true. Any other enum value returns a plain TaskFragment constructed
     * directly, so it does not pass through the factory.
     */
    private fun createFragment(wte: WorkTypeEnum): BaseWorkFragment {
        val c =when (wte) {
            WorkTypeEnum.task -> TaskFragment::class.java
            WorkTypeEnum.loan -> LoanFragment::class.java
            WorkTypeEnum.reimburse -> ReimburseFragment::class.java
            WorkTypeEnum.leave -> LeaveFragment::class.java
            WorkTypeEnum.apply -> ApplyFragment::class.java
            WorkTypeEnum.diary -> JournalFragment::class.java
            WorkTypeEnum.fieldwork -> FieldworkFragment::class.java
            else -> return TaskFragment()
        }
        return WorkFragmentFactory.newFragment(c, true,true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_single_frame)
        // A missing extra, or one of another type, makes this cast throw before any view is
        // filled.
        val wte = intent.getSerializableExtra("type")as  WorkTypeEnum
        title_bar.setTitle(wte.typeString)
        // replace keeps at most one fragment in fl_container, and the "work" tag lets it be found
        // later.
        supportFragmentManager.beginTransaction()
                .replace(R.id.fl_container,createFragment(wte), "work")
                .commit()
    }

    companion object {

        /**
         * The key "type" must match the key that onCreate reads.
         */
        fun start(context: Context, type: WorkTypeEnum) {
            context.startActivity(context.intentFor<WorkHoldingMessageDetailActivity>("type" to type))

        }
    }
}

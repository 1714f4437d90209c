/*
 * Shows a reminder screen with one row per work type, each summing up the latest comment activity
 * fetched from the server. bindClickListeners runs once in onCreate to title the page and wire
 * every row to WorkHoldingMessageDetailActivity. loadHoldingMessages runs on every onResume, so
 * counts refresh whenever the user comes back to this screen. Messages are matched to rows by
 * comparing each message's workType string with WorkTypeEnum names, and the shared dateFormat
 * renders the comment times.
 */
package com.landanor.linkservice.ui.work.hold

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.http.ResponseListData
import com.landanor.linkservice.pojo.work.WorkHoldingMessage
import com.landanor.linkservice.pojo.work.WorkTypeEnum
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.view.TitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.intentFor
import java.text.SimpleDateFormat
import java.util.Locale

class WorkHoldingMessageActivity : KtBaseActivity() {
    /**
     * There is one formatter per activity instance, and it is only used on the main thread, inside
     * the result callback.
     */
    private val dateFormat = SimpleDateFormat(TimeUtils.FORMAT_YMD_HM, Locale.getDefault())
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_work_holding_messages)
        bindClickListeners()
    }

    override fun onResume() {
        super.onResume()
        // Querying on every resume rather than once in onCreate keeps row visibility and counts
        // current after returning from another screen. Each call starts a new request.
        loadHoldingMessages()
    }

    private fun loadHoldingMessages() {
        // The request runs on the io scheduler, and results are delivered on the main thread,
        // which the findViewById and text updates below require.
        AppClient.apiStore.queryWorkHoldingMessages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<ResponseListData<WorkHoldingMessage>>(this) {
                    override fun onResult(model: ResponseListData<WorkHoldingMessage>?) {
                        // A null model or list leaves every row as the layout declared it. If two
                        // messages share a workType, the later one overwrites the earlier row, and
                        // a workType string that matches no branch is ignored.
                        model?.list?.forEach { message ->
                            when (message.workType) {
                                WorkTypeEnum.task.name -> {
                                    // A row is hidden only when commentNum is exactly 0. For
                                    // example, commentNum 3 shows the row with "3" in tv_task_num,
                                    // and the same rule holds in every branch below.
                                    findViewById<RelativeLayout>(R.id.rl_task).visibility = if (message.commentNum == 0) View.GONE else View.VISIBLE
                                    findViewById<TextView>(R.id.tv_task_desc).text = message.content
                                    findViewById<TextView>(R.id.tv_task_date).text = dateFormat.format(message.commentTime)
                                    findViewById<TextView>(R.id.tv_task_num).text = message.commentNum.toString()
                                }
                                // Loan messages fill the rl_borrow row, matching the click mapping
                                // in bindClickListeners.
                                WorkTypeEnum.loan.name -> {
                                    findViewById<RelativeLayout>(R.id.rl_borrow).visibility = if (message.commentNum == 0) View.GONE else View.VISIBLE
                                    findViewById<TextView>(R.id.tv_borrow_desc).text = message.content
                                    findViewById<TextView>(R.id.tv_borrow_date).text = dateFormat.format(message.commentTime)
                                    findViewById<TextView>(R.id.tv_borrow_num).text = message.commentNum.toString()
                                }
                                // Reimburse messages fill the rl_reimbursement row.
                                WorkTypeEnum.reimburse.name -> {
                                    findViewById<RelativeLayout>(R.id.rl_reimbursement).visibility = if (message.commentNum == 0) View.GONE else View.VISIBLE
                                    findViewById<TextView>(R.id.tv_reimbursement_desc).text = message.content
                                    findViewById<TextView>(R.id.tv_reimbursement_date).text = dateFormat.format(message.commentTime)
                                    findViewById<TextView>(R.id.tv_reimbursement_num).text = message.commentNum.toString()
                                }
                                WorkTypeEnum.leave.name -> {
                                    findViewById<RelativeLayout>(R.id.rl_leave).visibility = if (message.commentNum == 0) View.GONE else View.VISIBLE
                                    findViewById<TextView>(R.id.tv_leave_desc).text = message.content
                                    findViewById<TextView>(R.id.tv_leave_date).text = dateFormat.format(message.commentTime)
                                    findViewById<TextView>(R.id.tv_leave_num).text = message.commentNum.toString()
                                }
                                WorkTypeEnum.apply.name -> {
                                    findViewById<RelativeLayout>(R.id.rl_apply).visibility = if (message.commentNum == 0) View.GONE else View.VISIBLE
                                    findViewById<TextView>(R.id.tv_apply_desc).text = message.content
                                    findViewById<TextView>(R.id.tv_apply_date).text = dateFormat.format(message.commentTime)
                                    findViewById<TextView>(R.id.tv_apply_num).text = message.commentNum.toString()
                                }
                                // Diary messages fill the rl_journal row, the same pairing the
                                // journal click listener uses.
                                WorkTypeEnum.diary.name -> {
                                    findViewById<RelativeLayout>(R.id.rl_journal).visibility = if (message.commentNum == 0) View.GONE else View.VISIBLE
                                    findViewById<TextView>(R.id.tv_journal_desc).text = message.content
                                    findViewById<TextView>(R.id.tv_journal_date).text = dateFormat.format(message.commentTime)
                                    findViewById<TextView>(R.id.tv_journal_num).text = message.commentNum.toString()
                                }
                                WorkTypeEnum.fieldwork.name -> {
                                    findViewById<RelativeLayout>(R.id.rl_fieldwork).visibility = if (message.commentNum == 0) View.GONE else View.VISIBLE
                                    findViewById<TextView>(R.id.tv_fieldwork_desc).text = message.content
                                    findViewById<TextView>(R.id.tv_fieldwork_date).text = dateFormat.format(message.commentTime)
                                    findViewById<TextView>(R.id.tv_fieldwork_num).text = message.commentNum.toString()
                                }
                            }

                        }
                    }
                })
    }

    private fun bindClickListeners() {
        (findViewById<TitleBar>(R.id.title_bar)).setTitle("消息提醒")

        // Each row opens the detail screen for its own type. Row ids and enum values pair up
        // exactly as in loadHoldingMessages, so adding a type means adding a view, a when branch
        // and a listener.
        findViewById<RelativeLayout>(R.id.rl_task).setOnClickListener { WorkHoldingMessageDetailActivity.start(this, WorkTypeEnum.task) }
        findViewById<RelativeLayout>(R.id.rl_borrow).setOnClickListener { WorkHoldingMessageDetailActivity.start(this, WorkTypeEnum.loan) }
        findViewById<RelativeLayout>(R.id.rl_reimbursement).setOnClickListener { WorkHoldingMessageDetailActivity.start(this, WorkTypeEnum.reimburse) }
        findViewById<RelativeLayout>(R.id.rl_leave).setOnClickListener { WorkHoldingMessageDetailActivity.start(this, WorkTypeEnum.leave) }
        findViewById<RelativeLayout>(R.id.rl_apply).setOnClickListener { WorkHoldingMessageDetailActivity.start(this, WorkTypeEnum.apply) }
        findViewById<RelativeLayout>(R.id.rl_journal).setOnClickListener { WorkHoldingMessageDetailActivity.start(this, WorkTypeEnum.diary) }
        findViewById<RelativeLayout>(R.id.rl_fieldwork).setOnClickListener { WorkHoldingMessageDetailActivity.start(this, WorkTypeEnum.fieldwork) }

    }

    companion object {

        /**
         * Launches the screen with no extras, since everything shown comes from the request made
         * in onResume.
         */
        fun start(context: Context) {
            context.startActivity(context.intentFor<WorkHoldingMessageActivity>())
        }
    }
}

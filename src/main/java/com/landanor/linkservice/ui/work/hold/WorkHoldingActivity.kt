/*
 * Shows a dashboard of pending work: one row per work type (task, loan, reimburse, leave, apply,
 * achievement) plus a messages row, each with its latest content, time and count. onCreate sets
 * the title and wires each row to open its detail, message or KPI screen. Every onResume fires two
 * independent requests, summaries and messages, which run on the IO scheduler and deliver on the
 * main thread. Each callback stores its total in a shared field and calls updateEmptyState, which
 * shows the empty view only when both totals are zero. Because the responses can arrive in either
 * order, the empty state is re-evaluated after each one, and any row whose count is zero is
 * hidden.
 */
package com.landanor.linkservice.ui.work.hold

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.http.ResponseListData
import com.landanor.linkservice.pojo.work.WorkHoldingMessage
import com.landanor.linkservice.pojo.work.WorkSummary
import com.landanor.linkservice.pojo.work.WorkTypeEnum
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.kpi.KpiMainActivity
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.view.TitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Locale

class WorkHoldingActivity : KtBaseActivity() {
    companion object {
        /**
         * Launches this screen from any Context with no extras.
         */
        fun start(context: Context) {
            val starter = Intent(context, WorkHoldingActivity::class.java)
            context.startActivity(starter)
        }
    }

    /**
     * Sum of waitNum over the latest summary response. It starts at 0, so until that response
     * arrives, summaries count as nothing pending.
     */
    private var totalWaitCount = 0
    /**
     * Sum of commentNum over the latest message response. It changes only when that response
     * carries a non-null list.
     */
    private var sumMessageCount = 0
    /**
     * One formatter, with the pattern from TimeUtils.FORMAT_YMD_HM, shared by every row; it is
     * used only from main-thread callbacks.
     */
    private val dateFormat = SimpleDateFormat(TimeUtils.FORMAT_YMD_HM, Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_work_holding)
        setupTitleBar()
        setClickListeners()
    }

    /**
     * Reloading here rather than in onCreate means that coming back from any screen opened by
     * these rows refreshes all counts.
     */
    override fun onResume() {
        super.onResume()
        loadSummaries()
        loadMessages()
    }

    private fun setupTitleBar() {
        findViewById<TitleBar>(R.id.title_bar).setTitle(R.string.work_holding)
    }

    private fun setClickListeners() {
        findViewById<RelativeLayout>(R.id.rl_task).setOnClickListener {
            WorkHoldingDetailActivity.start(this@WorkHoldingActivity, WorkTypeEnum.task)
        }
        findViewById<RelativeLayout>(R.id.rl_borrow).setOnClickListener {
            WorkHoldingDetailActivity.start(this@WorkHoldingActivity, WorkTypeEnum.loan)
        }
        findViewById<RelativeLayout>(R.id.rl_reimbursement).setOnClickListener {
            WorkHoldingDetailActivity.start(this@WorkHoldingActivity, WorkTypeEnum.reimburse)
        }
        findViewById<RelativeLayout>(R.id.rl_leave).setOnClickListener {
            WorkHoldingDetailActivity.start(this@WorkHoldingActivity, WorkTypeEnum.leave)
        }
        findViewById<RelativeLayout>(R.id.rl_apply).setOnClickListener {
            WorkHoldingDetailActivity.start(this@WorkHoldingActivity, WorkTypeEnum.apply)
        }
        findViewById<RelativeLayout>(R.id.rl_message).setOnClickListener {
            WorkHoldingMessageActivity.start(this@WorkHoldingActivity)
        }
        findViewById<RelativeLayout>(R.id.rl_kpi).setOnClickListener {
            KpiMainActivity.start(this@WorkHoldingActivity)
        }
    }

    /**
     * Fetches the per-type summaries, totals the waiting counts, then binds each entry to its row.
     */
    private fun loadSummaries() {
        AppClient.apiStore
                .queryWorkHoldingSummary()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<ResponseListData<WorkSummary>>(this@WorkHoldingActivity) {
                    override fun onResult(model: ResponseListData<WorkSummary>?) {
                        // The total is reset before summing so repeated onResume calls do not
                        // accumulate. For example, waitNum values 2, 0 and 3 give 5, and a null
                        // model or list leaves it at 0.
                        totalWaitCount = 0
                        model?.list?.forEach {
                            totalWaitCount += it.waitNum
                        }
                        // Runs before the rows are bound, because the empty view depends only on
                        // the two totals and not on row visibility.
                        updateEmptyState()
                        model?.list?.forEach {
                            bindSummary(it)
                        }
                    }
                })
    }

    /**
     * Fetches the comment entries, sums their counts and shows the newest entry that has comments
     * in the messages row.
     */
    private fun loadMessages() {
        AppClient.apiStore
                .queryWorkHoldingMessages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<ResponseListData<WorkHoldingMessage>>(
                        this@WorkHoldingActivity) {
                    override fun onResult(model: ResponseListData<WorkHoldingMessage>?) {
                        // With a null model or list nothing changes: sumMessageCount keeps its
                        // previous value and the row is left as it was.
                        model?.list?.let {
                            var messageContent = ""
                            var messageCreateDate = 0L
                            var messageCount = 0
                            // Trace: entries (num 2, time 100), (num 0, time 300) and (num 1, time
                            // 200) give a count of 3 and show time 200, because the time-300 entry
                            // has no comments.
                            it.forEach { workHoldingMessage ->
                                messageCount += workHoldingMessage.commentNum
                                // The strict comparison keeps the first of entries with equal
                                // times. Entries with zero comments are never chosen, even if they
                                // are newer.
                                if (messageCreateDate < workHoldingMessage.commentTime
                                        && workHoldingMessage.commentNum != 0) {
                                    messageCreateDate = workHoldingMessage.commentTime
                                    messageContent = workHoldingMessage.content
                                }
                            }
                            this@WorkHoldingActivity.sumMessageCount = messageCount
                            updateEmptyState()
                            showMessage(messageContent,
                                    messageCreateDate,
                                    messageCount)
                        }
                    }
                })
    }

    /**
     * Shows the empty view only when both the waiting total and the message total are zero;
     * otherwise it is hidden.
     */
    private fun updateEmptyState() {
        val dataNull = findViewById<ConstraintLayout>(R.id.data_null)
        dataNull.visibility = if (sumMessageCount == 0 && totalWaitCount == 0) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Matches workType against the enum names, or against the literal "achievement" for the KPI
     * row. A type matching none of them is ignored, and a row with no entry in the response keeps
     * whatever visibility it already had.
     */
    private fun bindSummary(summary: WorkSummary) {
        when {
            summary.workType == WorkTypeEnum.task.name -> {
                val relativeLayout = findViewById<RelativeLayout>(R.id.rl_task)
                relativeLayout.visibility = if (summary.waitNum == 0) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

                val tvDesc: TextView = findViewById(R.id.tv_task_desc)
                tvDesc.text = summary.content
                val tvDate: TextView = findViewById(R.id.tv_task_date)
                // sendTime is passed as a number, which DateFormat treats as epoch milliseconds.
                tvDate.text = dateFormat.format(summary.sendTime)
                val tvNum: TextView = findViewById(R.id.tv_task_num)
                tvNum.text = summary.waitNum.toString()
            }
            summary.workType == WorkTypeEnum.loan.name -> {
                val relativeLayout = findViewById<RelativeLayout>(R.id.rl_borrow)
                relativeLayout.visibility = if (summary.waitNum == 0) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

                val tvDesc: TextView = findViewById(R.id.tv_borrow_desc)
                tvDesc.text = summary.content
                val tvDate: TextView = findViewById(R.id.tv_borrow_date)
                tvDate.text = dateFormat.format(summary.sendTime)
                val tvNum: TextView = findViewById(R.id.tv_borrow_num)
                tvNum.text = summary.waitNum.toString()
            }
            summary.workType == WorkTypeEnum.reimburse.name -> {
                val relativeLayout = findViewById<RelativeLayout>(R.id.rl_reimbursement)
                relativeLayout.visibility = if (summary.waitNum == 0) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

                val tvDesc: TextView = findViewById(R.id.tv_reimbursement_desc)
                tvDesc.text = summary.content
                val tvDate: TextView = findViewById(R.id.tv_reimbursement_date)
                tvDate.text = dateFormat.format(summary.sendTime)
                val tvNum: TextView = findViewById(R.id.tv_reimbursement_num)
                tvNum.text = summary.waitNum.toString()
            }
            summary.workType == WorkTypeEnum.leave.name -> {
                val relativeLayout = findViewById<RelativeLayout>(R.id.rl_leave)
                relativeLayout.visibility = if (summary.waitNum == 0) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

                val tvDesc: TextView = findViewById(R.id.tv_leave_desc)
                tvDesc.text = summary.content
                val tvDate: TextView = findViewById(R.id.tv_leave_date)
                tvDate.text = dateFormat.format(summary.sendTime)
                val tvNum: TextView = findViewById(R.id.tv_leave_num)
                tvNum.text = summary.waitNum.toString()
            }
            summary.workType == WorkTypeEnum.apply.name -> {
                val relativeLayout = findViewById<RelativeLayout>(R.id.rl_apply)
                relativeLayout.visibility = if (summary.waitNum == 0) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

                val tvDesc: TextView = findViewById(R.id.tv_apply_desc)
                tvDesc.text = summary.content
                val tvDate: TextView = findViewById(R.id.tv_apply_date)
                tvDate.text = dateFormat.format(summary.sendTime)
                val tvNum: TextView = findViewById(R.id.tv_apply_num)
                tvNum.text = summary.waitNum.toString()
            }
            summary.workType == "achievement" -> {
                val relativeLayout = findViewById<RelativeLayout>(R.id.rl_kpi)
                relativeLayout.visibility = if (summary.waitNum == 0) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

                val tvDesc: TextView = findViewById(R.id.tv_kpi_desc)
                tvDesc.text = summary.content
                val tvDate: TextView = findViewById(R.id.tv_kpi_date)
                tvDate.text = dateFormat.format(summary.sendTime)
                val tvNum: TextView = findViewById(R.id.tv_kpi_num)
                tvNum.text = summary.waitNum.toString()
            }
        }
    }

    /**
     * Fills the messages row. The row is hidden when number is 0, but the text fields are still
     * written.
     */
    private fun showMessage(desc: String, date: Long, number: Int) {
        val relativeLayout = findViewById<RelativeLayout>(R.id.rl_message)
        relativeLayout.visibility = if (number == 0) {
            View.GONE
        } else {
            View.VISIBLE
        }

        val tvDesc: TextView = findViewById(R.id.tv_message_desc)
        tvDesc.text = desc
        val tvDate: TextView = findViewById(R.id.tv_message_date)
        // date is 0 when no entry had comments, which formats as the epoch; in that case the row
        // is hidden by the check above.
        tvDate.text = dateFormat.format(date)
        val tvNum: TextView = findViewById(R.id.tv_message_num)
        tvNum.text = number.toString()
    }
}

/*
 * Shows one salary slip: the slip whose id arrives in the launch intent, or, when the id is 0, the
 * slip returned by the plain salary query. onCreate registers with the bus, sets up the title bar
 * according to whether an id is present, and then loads the slip. The request runs on an io
 * thread, and the views are filled on the main thread. A slip opened with an id gets a close
 * action that posts SalaryCloseEvent, and every registered salary screen, this one included,
 * finishes on that event.
 */
package com.landanor.linkservice.ui.salary

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.hwangjr.rxbus.annotation.Subscribe
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.Salary
import com.landanor.linkservice.pojo.SalaryItem
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.SalaryCloseEvent
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.utils.DigitUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_salary.*

class SalaryActivity : KtBaseActivity() {
    // Read lazily so the intent is only touched once the activity is running; a missing extra
    // gives 0.
    private val salaryIdLazy = lazy { intent.getLongExtra(EXTRA_KEY_SALARY_ID, 0) }
    private val salaryId by salaryIdLazy
    // 0 doubles as "no id", and it is also the default in start, so start(context) alone opens the
    // default slip.
    private val hasSalaryId
        get() = salaryId != 0L

    // Any posted SalaryCloseEvent finishes this screen, whichever screen posted it.
    @Subscribe
    fun onCloseEvent(event: SalaryCloseEvent) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_salary)

        // Registration here is paired with the unregister in onDestroy, so a destroyed screen no
        // longer receives close events.
        MainRxBus.get().register(this)

        setupTitleBar()
        loadSalary()
    }

    override fun onDestroy() {
        super.onDestroy()
        MainRxBus.get().unregister(this)
    }

    private fun setupTitleBar() {
        title_bar.setTitle(R.string.salary)
        if (hasSalaryId) {
            // Closing posts an event so every open salary screen finishes
            title_bar.setCloseText(R.string.title_bar_close) {
                MainRxBus.get().post(SalaryCloseEvent())
            }
        } else {
            // Only the default slip offers history; slips opened from the history list carry an id
            // and get the close action instead.
            title_bar.setMenuWithText(R.string.salary_history) {
                SalaryHistoryActivity.start(this)
            }
        }
    }

    // The id decides which query runs, and both queries feed the same callback that fills the
    // screen.
    private fun loadSalary() {
        (if (hasSalaryId) {
            AppClient.apiStore.querySalaryById(salaryId)
        } else {
            AppClient.apiStore.querySalary()
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Salary>(this) {
                    override fun onResult(model: Salary?) {
                        tv_salary_date.text = model?.title
                        // A missing model or pay is shown as a formatted 0 rather than left blank.
                        tv_salary_amount.text = DigitUtil.format(model?.pay ?: 0f)
                        // The remark block is hidden when content is null, empty or whitespace
                        // only.
                        if (model?.content.isNullOrBlank()) {
                            ll_mark_container.visibility = View.GONE
                        } else {
                            ll_mark_container.visibility = View.VISIBLE
                            ll_mark.text = model?.content
                        }

                        tv_payment.text = DigitUtil.format(model?.actualMoney ?: 0f)
                        tv_deduction_payment.text = DigitUtil.format(model?.deduceMoney ?: 0f)

                        // Item rows are appended below any rows already in the containers.
                        addAllowanceItems(model?.allowanceList)
                        addDeductionItems(model?.withholdList)
                    }
                })
    }

    // Adds one row per allowance with its name and formatted money; a null list adds nothing.
    // Inflating with attachToRoot false and then calling addView lets the container's layout
    // params apply.
    private fun addAllowanceItems(list: List<SalaryItem>?) {
        list?.forEach { item ->
            val view = LayoutInflater.from(this)
                    .inflate(R.layout.item_salary_detail, ll_payment_container, false).apply {
                        findViewById<TextView>(R.id.tv_salary_item_key).text = item.salaryEachName
                        findViewById<TextView>(R.id.tv_salary_item_value).text = DigitUtil.format(item.money)
                    }
            ll_payment_container.addView(view)
        }
    }

    // Same row building as addAllowanceItems, but into the deduction container for the withhold
    // list.
    private fun addDeductionItems(list: List<SalaryItem>?) {
        list?.forEach { item ->
            val view = LayoutInflater.from(this)
                    .inflate(R.layout.item_salary_detail, ll_deduction_payment_container, false).apply {
                        findViewById<TextView>(R.id.tv_salary_item_key).text = item.salaryEachName
                        findViewById<TextView>(R.id.tv_salary_item_value).text = DigitUtil.format(item.money)
                    }
            ll_deduction_payment_container.addView(view)
        }
    }

    companion object {
        private const val EXTRA_KEY_SALARY_ID = "EXTRA_KEY_SALARY_ID"

        /**
         * The default id of 0 opens the default slip with the history menu.
         */
        fun start(context: Context, salaryId: Long = 0) {
            val starter = Intent(context, SalaryActivity::class.java)
                    .apply { putExtra(EXTRA_KEY_SALARY_ID, salaryId) }
            context.startActivity(starter)
        }
    }
}

/*
 * Lets the user build a discovery filter (colleagues, a label, a start date and an end date) on
 * one FilterParamData, then returns it as the activity result. The object comes from the launching
 * intent, or is created empty when none was passed. onCreate wires the listeners, then
 * refreshViews paints the incoming values. The contact screen, the switch and both pickers all
 * write into that same filterData instance. The attention switch tracks whether every attention
 * user from AuthManager is in the selected set, and submit checks the dates before sending
 * filterData back under EXTRA_FILTER_PARAMS.
 */
package com.landanor.linkservice.ui.discovery

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.bigkoo.pickerview.OptionsPickerView
import com.bigkoo.pickerview.OptionsPickerView.OnOptionsSelectListener
import com.bigkoo.pickerview.TimePickerView
import com.bigkoo.pickerview.TimePickerView.OnTimeSelectListener
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.FieldworkLabel
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.contact.ContactActivity
import com.landanor.linkservice.ui.contact.ContactActivity.Mode
import com.landanor.linkservice.utils.Utils
import com.landanor.linkservice.view.SwitchButton
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_discovery_filter.*

/**
 * @description { 发现界面筛选器 }
 */
class DiscoveryFilterActivity : KtBaseActivity() {

    companion object {
        const val REQUEST_CODE_CHOOSE_COLLEAGUE = 1223

        const val EXTRA_FILTER_PARAMS = "EXTRA_FILTER_PARAMS"

        /**
         * Starts from a fragment, so the result goes to that fragment's onActivityResult. A null
         * extras makes the screen begin with a fresh FilterParamData.
         */
        fun startForResult(fragment: Fragment, requestCode: Int, extras: FilterParamData? = null) {
            val intent = Intent(fragment.context, DiscoveryFilterActivity::class.java)
            intent.putExtra(EXTRA_FILTER_PARAMS, extras)
            fragment.startActivityForResult(intent, requestCode)
        }

    }

    // One picker serves both date fields. isPickingStartTime, set by the click listener just
    // before show, picks which field of filterData gets the chosen date in epoch milliseconds. The
    // view passed to show is the TextView whose text is updated.
    private val timePicker: TimePickerView by lazy {
        TimePickerView.Builder(this, OnTimeSelectListener { date, v ->
            if (isPickingStartTime) {
                filterData.selectStartTime = date.time
            } else {
                filterData.selectEndTime = date.time
            }
            (v as TextView).text = filterData.timeForUI(date)
        })
                .setType(booleanArrayOf(true, true, true, false, false, false))// 仅显示年月日
                .build()
    }

    // 标签选择器
    private val tagPicker: OptionsPickerView<FieldworkLabel>? by lazy {
        // Only the first option column is used: options1 indexes into tagList, so setPicker must
        // have been called with tagList before the picker is shown.
        OptionsPickerView.Builder(this, OnOptionsSelectListener { options1, options2, options3, v ->
            filterData.selectLabel = tagList[options1]
            v as TextView
            v.text = filterData.selectLabel?.labelName
        })
                .build<FieldworkLabel>()
    }

    private val tagList = mutableListOf<FieldworkLabel>()

    private var isPickingStartTime = true

    // Lazy so the intent is read only once the activity is running. All later edits mutate this
    // one object, and it is the object returned on submit.
    private val filterData by lazy {
        intent.getParcelableExtra<FilterParamData>(EXTRA_FILTER_PARAMS) ?:
                FilterParamData()
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discovery_filter)
        setupTitle()
        bindListeners()
        refreshViews()
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // A cancelled or failed result leaves the current selection untouched.
            Activity.RESULT_OK != resultCode -> return
            REQUEST_CODE_CHOOSE_COLLEAGUE == requestCode -> {
                val users = ContactActivity.parseUsers(data)
                // The contact screen returns the whole selection, so the set is replaced rather
                // than merged.
                filterData.selectUsers.clear()
                filterData.selectUsers.addAll(users)
                // With no attention users, containsAll would be true for any selection, so the
                // switch is forced off instead.
                if (AuthManager.getAttentionUsers(mActivity).isEmpty()) {
                    switch_attention.setOpened(false)
                } else {
                    switch_attention.setOpened(users.containsAll(AuthManager.getAttentionUsers(mActivity)))
                }
                showSelectedUserCount(filterData.selectUsers)

            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showSelectedUserCount(users: MutableSet<User>) {
        if (users.isEmpty()) {
            tv_search_username.text = ""
            return
        }
        // For example, three selected users show "3位同事", and an empty set shows blank text.
        tv_search_username.text = "${users.size}位同事"
    }

    /** 加载标题栏 **/
    private fun setupTitle() {
        title_bar.setTitle("筛选")
    }

    /** 设置监听器 **/
    @SuppressLint("SetTextI18n")
    private fun bindListeners() {
        tv_search_username.setOnClickListener {
            ContactActivity.Builder(mActivity)
                    .selectUsers(filterData.selectUsers.toList())
                    .showDepartment()
                    .mode(Mode.Multi)
                    .startForResult(REQUEST_CODE_CHOOSE_COLLEAGUE)
        }

        // Uses the same rule as after contact selection: the switch opens only when attention
        // users exist and all of them are selected.
        if (AuthManager.getAttentionUsers(mActivity).isNotEmpty()
                && filterData.selectUsers.containsAll(AuthManager.getAttentionUsers(mActivity))) {
            switch_attention.setOpened(true)
        }

        switch_attention.setOnStateChangedListener(object : SwitchButton.OnStateChangedListener {
            override fun toggleToOn(view: SwitchButton) {
                switch_attention.toggleSwitch(true)
                // Turning the switch on adds the attention users to the selection. Turning it off
                // removes them, even if they were also picked by hand in the contact screen.
                filterData.selectUsers.addAll(AuthManager.getAttentionUsers(mActivity))
                showSelectedUserCount(filterData.selectUsers)
            }

            override fun toggleToOff(view: SwitchButton) {
                switch_attention.toggleSwitch(false)
                filterData.selectUsers.removeAll(AuthManager.getAttentionUsers(mActivity))
                showSelectedUserCount(filterData.selectUsers)
            }
        })

        tv_search_tag.setOnClickListener {
            Utils.hideSoftInput(this)
            // Labels are fetched on the first click only. Later clicks reuse the cached tagList.
            if (tagList.isEmpty()) {
                // 加载标签
                loadFieldworkLabels()
            } else {
                tagPicker?.show(it as View?)
            }
        }

        tv_start_date.setOnClickListener {
            Utils.hideSoftInput(this)
            isPickingStartTime = true
            timePicker.show(it as View?)
        }
        tv_end_date.setOnClickListener {
            Utils.hideSoftInput(this)
            isPickingStartTime = false
            timePicker.show(it as View?)
        }

        tv_search_reset.setOnClickListener {
            tv_search_username.text = ""
            tv_search_tag.text = ""
            tv_start_date.text = ""
            tv_end_date.text = ""
            switch_attention.setOpened(false)
            // refreshViews is not called here, so each view is cleared by hand and
            // filterData.reset clears the data side.
            filterData.reset()
        }
        tv_search_submit.setOnClickListener {
            // A non-empty string from dateValid is shown as the message and blocks submit. An
            // empty string lets the result through.
            if (filterData.dateValid().isNotEmpty()) {
                Toast.makeText(this, filterData.dateValid(), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            setResult(RESULT_OK, Intent().putExtra(EXTRA_FILTER_PARAMS, filterData))
            finish()
        }
    }

    private fun refreshViews() {
        showSelectedUserCount(filterData.selectUsers)
        tv_search_tag.text = filterData.selectLabel?.labelName
        tv_start_date.text = filterData.startTimeForUI()
        tv_end_date.text = filterData.endTimeForUI()
    }

    private fun loadFieldworkLabels() {
        AppClient.apiStore.fetchFieldworkLabels()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<List<FieldworkLabel>>(this) {
                    // A null response becomes an empty list. The picker opens as soon as the
                    // labels load, so the first click still shows it.
                    override fun onResult(model: List<FieldworkLabel>?) {
                        tagList.clear()
                        tagList.addAll(model ?: listOf())
                        // 设置picker值
                        tagPicker?.setPicker(tagList)
                        tagPicker?.show(tv_search_tag)
                    }
                })

    }

}

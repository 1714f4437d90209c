/*
 * Collects a leave request through pickers, a remarks field, photo and approver grids and a
 * colleague chooser for who can view it, then sends it all as one multipart request. Every picker
 * callback and chooser result writes into the shared formParams map, which submit() turns into
 * form-data parts next to the image files. The activity is registered on MainRxBus from onCreate
 * to onDestroy so it can receive approver-list updates. After a successful submit the approvers
 * are stored, and initView reads them back to prefill the next form.
 */
package com.landanor.linkservice.ui.work.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import com.bigkoo.pickerview.OptionsPickerView
import com.bigkoo.pickerview.TimePickerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hwangjr.rxbus.annotation.Subscribe
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.pojo.work.ApprovePerson
import com.landanor.linkservice.pojo.work.LeaveReasonEnum
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.ApproveListEvent
import com.landanor.linkservice.rxbus.event.WorkRefreshEvent
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.common.GridApproveChooseHelper
import com.landanor.linkservice.ui.common.GridPhotoChooseHelper
import com.landanor.linkservice.ui.contact.ContactActivity
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.utils.ToastUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_create_leave.*

import okhttp3.MultipartBody

/** 请假 */
class CreateLeaveActivity : KtBaseActivity() {

    /**
     * Built in initPickers; the click listeners in initView dereference them with !!, so they rely
     * on onCreate having run initPickers before any row is tapped.
     */
    private var leaveReasonPicker: OptionsPickerView<String>? = null
    private var totalTimeCountPicker: OptionsPickerView<String>? = null
    private var startTimePicker: TimePickerView? = null
    private var endTimePicker: TimePickerView? = null

    /**开始时间，用于比较开始时间是否小于结束时间 */
    private var startMillis: Long = 0
    /**结束时间，用于比较结束时间是否大于开始时间 */
    private var endMillis: Long = 0
    /**共计天数0-365 */
    private var countTimeLeft: MutableList<String>? = null
    /**共计天数的小数部分：.0天 / .5天 */
    private var countTimeRight: MutableList<List<String>>? = null
    /**图片选择 */
    private var photoChooser: GridPhotoChooseHelper? = null
    /**
     * Gets the same chosenApprovers instance, so setApprovers refills that list in place and then
     * asks the chooser to redraw it.
     */
    private var approveChooser: GridApproveChooseHelper? = null
    /**
     * The order of this list becomes the approval order at submit, starting at 1.
     */
    private val chosenApprovers = ArrayList<User>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_leave)
        initView()
        initPickers()
        // userId and companyId are set once here and sent with every submit; company!! requires
        // the stored user to have a company.
        formParams["userId"] = AuthManager.getUserInfo(mActivity).userId
        formParams["companyId"] = AuthManager.getUserInfo(mActivity).company!!.companyId
        // Registration lets onApprovalUpdate receive ApproveListEvent; it is paired with
        // unregister in onDestroy.
        MainRxBus.get().register(this)
    }

    private fun initView() {
        tb_create_leave.setTitle(R.string.str_leave)
        tb_create_leave!!.setMenuWithText(R.string.str_submit) {
            submit()
        }
        photoChooser = GridPhotoChooseHelper(this,gv_pic)
        approveChooser = GridApproveChooseHelper(this,gv_approve_person,chosenApprovers)
        rl_leave_reason.setOnClickListener {
            // Each picker is shown with its row's TextView, which comes back as v in the picker
            // callback; that is why those callbacks cast v to TextView and write the chosen text
            // into it.
            leaveReasonPicker!!.show(tv_leave_reason)
        }
        rl_start_time.setOnClickListener {
            startTimePicker!!.show(tv_start_time)
        }
        rl_end_time.setOnClickListener {
            endTimePicker!!.show(tv_end_time)
        }
        rl_count_time.setOnClickListener {
            totalTimeCountPicker!!.show(tv_count_time)
        }
        visible_range.setOnClickListener {
            // Multi-select contact picker with the current visibleUsers preselected; its result
            // comes back in onActivityResult under REQUEST_CODE_CHOOSE_COLLEAGUE.
            ContactActivity.Builder(mActivity)
                    .selectUsers(visibleUsers)
                    .showDepartment()
                    .mode(ContactActivity.Mode.Multi)
                    .enableSelectAll()
                    .startForResult(REQUEST_CODE_CHOOSE_COLLEAGUE)
        }
        // The stored value is the JSON that a successful submit saved; an empty value means there
        // is nothing to prefill.
        if (AuthManager.getLeaveApprove(this).isNotEmpty()){
            val list = Gson().fromJson<List<User>>(AuthManager.getLeaveApprove(this), object : TypeToken<List<User>>() {}.type)
            setApprovers(list)
        }
    }

    /* -------------设置审批人-------------*/
    private fun setApprovers(approveList: List<User>) {
        // Clearing first makes this a replacement rather than an append, so approvers from an
        // earlier choice do not carry over.
        chosenApprovers.clear()
        chosenApprovers.addAll(approveList)
        approveChooser!!.setData(chosenApprovers)
    }

    /**提交请假，成功后保存审批人，之后默认填充 */
    private fun submit() {
        // Checks run in form order and stop at the first empty field; remarks, photos and visible
        // users are optional.
        if (tv_leave_reason.text.isNullOrEmpty()) {
            Toast.makeText(this, "请选择请假事由", Toast.LENGTH_SHORT).show()
            return
        }
        if (tv_start_time.text.isNullOrEmpty()) {
            Toast.makeText(this, "请选择开始时间", Toast.LENGTH_SHORT).show()
            return
        }
        if (tv_end_time.text.isNullOrEmpty()) {
            Toast.makeText(this, "请选择结束时间", Toast.LENGTH_SHORT).show()
            return
        }
        if (tv_count_time.text.isNullOrEmpty()) {
            Toast.makeText(this, "请选择共计时间", Toast.LENGTH_SHORT).show()
            return
        }
        if (chosenApprovers.isEmpty()) {
            Toast.makeText(this, "请选择审批人", Toast.LENGTH_SHORT).show()
            return
        }
        // Example: approvers A, B, C become ApprovePerson entries with approveOrder 1, 2, 3;
        // companyId stays unset for a user without a company.
        val persons = ArrayList<ApprovePerson>()
        var index = 0
        for (person in chosenApprovers) {
            index++
            val approve = ApprovePerson()
            approve.userId = person.userId
            if (person.company != null) {
                approve.companyId = person.company!!.companyId
            }
            approve.approveOrder = index
            persons.add(approve)
        }
        val approvePersons = Gson().toJson(persons)
        formParams["approveList"] = approvePersons
        val content = et_remarks.text.toString()
        formParams["content"] = content.trim()
        val photoParts = ArrayList<MultipartBody.Part>()
        // Each value is sent as its toString under its own key, e.g. totalDay 2.5f becomes the
        // text "2.5".
        for((k,v) in formParams){
            val part = MultipartBody.Part.createFormData(k,v.toString())
            photoParts.add(part)
        }
        // Every selected path becomes a file part under the same name "imageFiles[]", so several
        // images arrive as one array field.
        photoChooser?.let {
            for (path in it.paths){
                photoParts.add(AppClient.prepareFilePart("imageFiles[]", path))
            }
        }
        // The request runs on the io scheduler and its callback runs on the main thread, where the
        // toast and finish() are allowed.
        AppClient.apiStore.addLeave(*photoParts.toTypedArray()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any>(this){
                    override fun onResult(t: Any?) {
                        ToastUtils.showShort(this@CreateLeaveActivity,"提交成功")
                        // Approvers are saved only here, so a failed submit leaves the previously
                        // saved default unchanged.
                        AuthManager.setLeaveApprove(this@CreateLeaveActivity, Gson().toJson(chosenApprovers))
                        val event = WorkRefreshEvent()
                        event.leaveId = 127
                        // Subscribers to WorkRefreshEvent can refresh their lists before this
                        // screen closes.
                        MainRxBus.get().post(event)
                        finish()
                    }
                })
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are ignored, so current selections survive backing out of the contact
        // picker.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // A result under code 1002 is parsed as a user list and replaces the approvers.
                1002 -> {
                    val list = ContactActivity.parseUsers(data)
                    setApprovers(list)
                }
                REQUEST_CODE_CHOOSE_COLLEAGUE -> {
                    val list = ContactActivity.parseUsers(data)
                    setVisibleUsers(list)
                }
                else -> {}
            }
        }
    }

    /**审批人列表更新时同步已选审批人 */
    @Subscribe
    fun onApprovalUpdate(event: ApproveListEvent) {
        // Fills the list that submit reads, so the next submit uses the approvers from the event.
        chosenApprovers.clear()
        chosenApprovers.addAll(event.approveList)
    }

    override fun onDestroy() {
        super.onDestroy()
        MainRxBus.get().unregister(this)
    }

    /* -------------抄送人（可见人）-------------*/
    private val visibleUsers = ArrayList<User>()
    private val formParams = mutableMapOf<String, Any>()
    private fun setVisibleUsers(userList: List<User>) {
        visibleUsers.clear()
        visibleUsers.addAll(userList)
        // Shows the placeholder again when the selection is emptied, otherwise the number of
        // chosen colleagues.
        visible_range.text = if (visibleUsers.isEmpty()) "谁可以看" else visibleUsers.size.toString() + "位同事"
        val arr = ArrayList<Int>()
        for (user in userList) {
            arr.add(user.userId)
        }
        // Strips the brackets from the list text: [12, 34] becomes "12, 34", and an empty list
        // gives "[]", which becomes an empty string.
        val str = arr.toString().substring(1, arr.toString().length - 1)
        formParams["visibles"] = str
    }

    private fun initPickers() {
        val arr = ArrayList<String>()
        val reasonArr = resources.getStringArray(R.array.arr_leave_reason)
        arr.addAll(reasonArr)
        // arr keeps the reason strings in picker order, so options1 indexes back to the text, and
        // LeaveReasonEnum.getKey maps it to the value sent as leaveType.
        leaveReasonPicker = OptionsPickerView.Builder(this,
                OptionsPickerView.OnOptionsSelectListener { options1, option2, options3, v ->
                    //返回的分别是三个级别的选中位置
                    val reason = arr[options1]
                    formParams["leaveType"] = LeaveReasonEnum.getKey(reason)
                    val tx = v as TextView
                    tx.text = reason
                }).build<String>()
        leaveReasonPicker!!.setPicker(arr)
        // Year, month, day, hour and minute are shown and seconds are hidden, matching the
        // FORMAT_YMD_HM text sent to the server.
        val type = booleanArrayOf(true, true, true, true, true, false)
        startTimePicker = TimePickerView.Builder(this, TimePickerView.OnTimeSelectListener { date, v ->
            if (date.time < System.currentTimeMillis()) {
                ToastUtils.showShort(this@CreateLeaveActivity, "开始时间不能小于当前时间")
                return@OnTimeSelectListener
            }
            // endMillis 0 means no end has been chosen yet, so a start chosen first is checked
            // only against the current time.
            if (endMillis != 0L && date.time > endMillis) {
                ToastUtils.showShort(mActivity, "开始时间不能大于结束时间")
                return@OnTimeSelectListener
            }
            startMillis = date.time
            val time = TimeUtils.timeFormatData(date, TimeUtils.FORMAT_YMD_HM)
            formParams["startTime"] = time
            val tx = v as TextView
            tx.text = time
        })
                .setType(type)
                .build()
        endTimePicker = TimePickerView.Builder(this, TimePickerView.OnTimeSelectListener { date, v ->
            if (startMillis != 0L && startMillis > date.time) {
                ToastUtils.showShort(mActivity, "结束时间不能小于开始时间")
                return@OnTimeSelectListener
            }
            endMillis = date.time
            val time = TimeUtils.timeFormatData(date, TimeUtils.FORMAT_YMD_HM)
            formParams["endTime"] = time
            val tx = v as TextView
            tx.text = time
        })
                .setType(type)
                .build()
        // Two linked columns: whole days 0 to 365 (366 entries), each with its own list of
        // fractions at the same index.
        countTimeLeft = ArrayList()
        countTimeRight = ArrayList()
        val niceTime = ArrayList<String>()
        niceTime.add(".0天")
        niceTime.add(".5天")
        // 0天时只能选半天
        val halfDayOnly = ArrayList<String>()
        halfDayOnly.add(".5天")
        for (x in 0..365) {
            countTimeLeft!!.add("" + x.toString())
            if (x == 0) {
                // Day 0 offers only the half day, so the total can never be zero.
                countTimeRight!!.add(halfDayOnly)
            } else {
                countTimeRight!!.add(niceTime)
            }
        }
        totalTimeCountPicker = OptionsPickerView.Builder(this,
                OptionsPickerView.OnOptionsSelectListener { options1, option2, options3, v ->
                    //返回的分别是三个级别的选中位置
                    val totalTime = countTimeLeft!![options1] + countTimeRight!![options1][option2]
                    // Example: "2" + ".5天" gives "2.5天"; dropping the last character leaves "2.5",
                    // sent as 2.5f, and day 0 gives 0.5f.
                    val days = totalTime.substring(0, totalTime.length - 1)
                    formParams["totalDay"] = days.toFloat()
                    val tx = v as TextView
                    tx.text = totalTime
                }).build<String>()
        // Passing both lists makes the second column's options follow the row chosen in the first.
        totalTimeCountPicker!!.setPicker(countTimeLeft, countTimeRight)
    }

    companion object {
        /**
         * The same code launches the colleague chooser in initView and picks out its result in
         * onActivityResult.
         */
        const val REQUEST_CODE_CHOOSE_COLLEAGUE = 1003
    }


}

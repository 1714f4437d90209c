/*
 * Collects a loan request (reason, amount, remarks, photos, colleagues who may see it, and an
 * ordered approver chain) and submits it as one multipart form. onCreate builds the views, seeds
 * loanParams with the current user and company, and registers on the bus. Pickers return through
 * onActivityResult, which replaces visibleUsers or approveList, and bus events can also replace
 * approveList. submitLoan checks the inputs, fills the remaining loanParams entries, and turns
 * each entry into a form part plus one part per photo path. On success it saves the approver list
 * for the next loan, posts a refresh event and closes.
 */
package com.landanor.linkservice.ui.work.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hwangjr.rxbus.annotation.Subscribe
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.pojo.work.ApprovePerson
import com.landanor.linkservice.R
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.ApproveListEvent
import com.landanor.linkservice.rxbus.event.WorkRefreshEvent
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.common.GridApproveChooseHelper
import com.landanor.linkservice.ui.common.GridPhotoChooseHelper
import com.landanor.linkservice.ui.contact.ContactActivity
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.utils.TwoDecimalTextWatcher
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_create_loan.*
import okhttp3.MultipartBody

/**
 * 创建一个借款流程
 */
class CreateLoanActivity : KtBaseActivity() {

    private var photoHelper: GridPhotoChooseHelper? = null

    private var approveHelper: GridApproveChooseHelper? = null

    /**
     * Insertion-ordered, so form parts follow the order keys were first put: userId and companyId
     * from onCreate, then visibles if chosen before submitting, then the submit fields; re-putting
     * a key keeps its position.
     */
    private val loanParams: MutableMap<String, Any> = LinkedHashMap()

    private val visibleUsers = mutableListOf<User>()

    /**
     * The same list instance is handed to the approver grid helper, so it is cleared and refilled
     * in place rather than reassigned.
     */
    private val approveList = ArrayList<User>()

    private fun initView() {
        tb_create_loan.setTitle(R.string.str_loan)
        tb_create_loan.setMenuWithText(R.string.str_submit) { submitLoan() }
        et_money.addTextChangedListener(TwoDecimalTextWatcher(mActivity))
        photoHelper = GridPhotoChooseHelper(this, gv_pic)
        approveHelper = GridApproveChooseHelper(this, gv_approve_person, approveList)

        visible_range.setOnClickListener {
            ContactActivity.Builder(mActivity).selectUsers(visibleUsers)
                    .showDepartment()
                    .mode(ContactActivity.Mode.Multi)
                    .enableSelectAll()
                    .startForResult(REQUEST_CODE_CHOOSE_COLLEAGUE)
        }
        // Restores the approver chain saved after the last successful submission; the stored JSON
        // is parsed into Users only when the stored string is non-empty.
        if (AuthManager.getLoanApprove(this).isNotEmpty()) {
            val approves: List<User> = Gson().fromJson(AuthManager.getLoanApprove(this),
                    object : TypeToken<List<User>>() {}.type)
            updateApproveList(approves)
        }

    }

    private fun updateApproveList(approves: List<User>) {
        approveList.clear()
        approveList.addAll(approves)
        approveHelper!!.setData(approveList)
    }

    private fun submitLoan() {
        val loanReason = et_loan_reason.text.toString()
        if (loanReason.trim().isEmpty()) {
            Toast.makeText(this, "请输入借款事由", Toast.LENGTH_SHORT).show()
            return
        }
        val money = et_money.text.toString()
        if (money.trim().isEmpty()) {
            Toast.makeText(this, "请输入金额", Toast.LENGTH_SHORT).show()
            return
        }
        if (approveList.isEmpty()) {
            Toast.makeText(this, "请选择审批人", Toast.LENGTH_SHORT).show()
            return
        }

        // The emptiness checks above also test trimmed text, so whitespace-only input never
        // reaches the request.
        loanParams["loanAmount"] = money.trim()
        loanParams["loanTitle"] = loanReason.trim()
        //审批人
        val approvePersonList = mutableListOf<ApprovePerson>()
        // The counter is incremented before use, so approveOrder starts at 1 and follows list
        // order: three approvers get orders 1, 2 and 3. companyId is set only when the user has a
        // company.
        var i = 0
        for (user in approveList) {
            ++i
            val approvePerson = ApprovePerson()
            approvePerson.userId = user.userId
            user.company?.let { approvePerson.companyId = it.companyId }
            approvePerson.approveOrder = i
            approvePersonList.add(approvePerson)
        }
        loanParams["approveList"] = Gson().toJson(approvePersonList)
        val content = et_remarks.text.toString()
        loanParams["content"] = content.trim()


        //构建请求参数
        val parts = mutableListOf<MultipartBody.Part>()
        // Every value, including the Int ids and the approver JSON, is sent as its toString()
        // form.
        loanParams.forEach {
            parts.add(MultipartBody.Part.createFormData(it.key, it.value.toString()))
        }
        //附件
        photoHelper?.let {
            for (path in it.paths) {
                parts.add(AppClient.prepareFilePart("imageFiles[]", path))
            }
        }

        AppClient.apiStore.addLoan(*(parts.toTypedArray()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any>(this) {
                    override fun onResult(model: Any?) {
                        ToastUtils.showShort(this@CreateLoanActivity, "提交成功")
                        // Saved only after the server accepts the request, so initView preloads
                        // this chain on the next loan.
                        AuthManager.setLoanApprove(this@CreateLoanActivity, Gson().toJson(approveList))
                        val event = WorkRefreshEvent()
                        event.loanId = 127
                        MainRxBus.get().post(event)
                        finish()
                    }
                })

    }

    private fun setVisibleUsers(users: List<User>) {
        visibleUsers.clear()
        visibleUsers.addAll(users)
        visible_range.text = if (visibleUsers.isEmpty()) "谁可以看" else "${visibleUsers.size}位同事"
        val visibleList = mutableListOf<Int>()
        users.forEach {
            visibleList.add(it.userId)
        }
        // Builds a comma list from the list's bracketed string: ids 3 and 7 give "[3, 7]", and
        // dropping the first and last characters leaves "3, 7". An empty selection gives "[]" and
        // thus an empty string.
        val ids = visibleList.toString()

        val visibles = ids.substring(1, (ids.length - 1))
        loanParams["visibles"] = visibles
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker leaves the current selections unchanged.
        if (Activity.RESULT_OK != resultCode) {
            return
        }
        when (requestCode) {
            REQUEST_CODE_CHOOSE_COLLEAGUE -> {
                setVisibleUsers(ContactActivity.parseUsers(data))
            }
            // approvers chosen from the approver grid
            1002 -> {
                updateApproveList(ContactActivity.parseUsers(data))
            }

        }
    }


    @Subscribe
    fun onApprovalUpdate(event: ApproveListEvent) {
        // Replaces the approver chain in place with the list carried by the bus event.
        approveList.clear()
        approveList.addAll(event.approveList)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_loan)
        initView()
        // The user and company ids are put once here, so every submission from this screen carries
        // them; a user whose company is null throws at the !! operator.
        loanParams["userId"] = AuthManager.getUserInfo(mActivity).userId
        loanParams["companyId"] = AuthManager.getUserInfo(mActivity).company!!.companyId
        MainRxBus.get().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters so the bus stops delivering events to this destroyed activity.
        MainRxBus.get().unregister(this)
    }

    companion object {
        const val REQUEST_CODE_CHOOSE_COLLEAGUE = 1003
    }
}

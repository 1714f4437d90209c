/*
 * Builds and submits a fieldwork sign-in: it stamps the current time, gets an AMap location, lets
 * the user pick a label whose detail fields become editable rows, attach photos, write a note and
 * choose which colleagues may see it. Every input gathers in the shared params map, which
 * submitSignIn turns into multipart text parts plus photo file parts. onCreate reads fromDraft
 * before initViews and initLocation, because a draft restores its saved location and fields
 * instead of locating at once. A failed upload of a new entry offers to save a FieldworkDb draft,
 * and a successful upload from a draft deletes that draft.
 */
package com.landanor.linkservice.ui.fieldwork

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Toast

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tbruyelle.rxpermissions2.RxPermissions
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.FieldworkCustomer
import com.landanor.linkservice.pojo.FieldworkLabel
import com.landanor.linkservice.pojo.LabelDetail
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.pojo.db.FieldworkDb
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.DraftNumChange
import com.landanor.linkservice.rxbus.event.WorkRefreshEvent
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.common.GridPhotoChooseHelper
import com.landanor.linkservice.ui.common.MapViewerActivity
import com.landanor.linkservice.ui.contact.ContactActivity
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.view.SureOrCancelDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_create_fieldwork.*

import okhttp3.MultipartBody

import org.litepal.crud.DataSupport

//创建外勤签到
class CreateFieldworkActivity : KtBaseActivity() {
    /**
     * The request codes tell the three pickers apart in onActivityResult; start sends no extras,
     * so an entry opened through it always has fromDraft false.
     */
    companion object {
        const val REQUEST_CODE_CHOOSE_TAG = 1001
        const val REQUEST_CODE_CHOOSE_CUSTOMER = 1002
        const val REQUEST_CODE_CHOOSE_COLLEAGUE = 1003
        fun start(context: Context) {
            val intent = Intent(context, CreateFieldworkActivity::class.java)
            context.startActivity(intent)
        }
    }


    /**
     * Created in initViews; its paths become the image parts on submit and the imagesData JSON in
     * a draft.
     */
    private var photoHelper: GridPhotoChooseHelper? = null
    /**
     * Chosen label, set from the picker result or restored from draft JSON, and turned into rows
     * and params by applyTagLabel.
     */
    private var fieldworkLabel: FieldworkLabel? = null
    private var fromDraft = false
    /**
     * Together with the user id, identifies the draft row deleted after a successful upload from a
     * draft.
     */
    private var draftTime: Long = 0

    private var currentLocation: AMapLocation? = null
    private lateinit var locationClient: AMapLocationClient
    /**
     * Counts failed location callbacks; it is reset whenever initLocation or onResume starts
     * locating.
     */
    private var locationFailCount = 0
    /**
     * Form fields keyed by their server names; each value is sent through toString(), so the
     * searchUserIds list goes in its list string form.
     */
    private val params = mutableMapOf<String, Any>()
    private val selectedUsers = mutableListOf<User>()

    private fun initTitleBar() {

        title_bar.setTitle(R.string.str_fieldwork)
        title_bar.setMenuWithText(R.string.work_sign_in) {
            submitSignIn()
        }
    }

    private fun fillCustomerInfo(customer: FieldworkCustomer) {
        // Indices run up to childCount inclusive; getChildAt returns null there and the is-check
        // skips it. Only rows tagged with a LabelDetail are filled, matched by labelKey, so the
        // untagged customer-picker row and any other keys keep their text.
        for (i in 0..ll_specific_tag_info_container.childCount) {
            ll_specific_tag_info_container.getChildAt(i).run {
                if (this is ItemSpecificTagInfoView && tag != null) {
                    when ((tag as LabelDetail).labelKey) {
                        "KEY1" -> setValueText(customer.customerName)
                        "KEY2" -> setValueText(customer.customerPhone)
                        "KEY3" -> setValueText(customer.location)
                    }
                }
            }
        }
    }

    /**
     * Only details with operateVisible get a row; each row keeps its LabelDetail as tag, which is
     * how fillCustomerInfo and collectTagData find the rows later.
     */
    private fun addTagDetailViews(label: FieldworkLabel) {
        label.labelDetails.forEach {
            if (it.operateVisible) {
                val view = ItemSpecificTagInfoView(this)
                        .mode(ItemSpecificTagInfoView.MODE.EDIT)
                        .setKeyText(it.labelDetailName)
                        .setValueText(it.labelDetailContent)
                view.tag = it
                ll_specific_tag_info_container.addView(view)
            }
        }
    }

    /**
     * Replaces rather than merges, because the picker returns the whole selection: three users
     * show "3位同事", and an empty list brings back the prompt text.
     */
    private fun setSelectedUsers(list: List<User>) {
        selectedUsers.clear()
        selectedUsers.addAll(list)
        tv_visible_range.text = if (selectedUsers.isEmpty()) "谁可以看" else "${selectedUsers.size}位同事"
        params["searchUserIds"] = list.map {
            it.userId
        }
    }

    private fun initViews() {
//        时间
        val date = Date()
        tv_time.text = SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.getDefault()).format(date)
        // One Date is formatted twice, for display and as the submitted timestamp, so the shown
        // and sent times match; it is taken when the screen opens, not at submit.
        params["fieldworkTime"] = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date)
//        图片
        val fieldWorkInstant = AuthManager.getCompanySwitch(this).fieldWorkInstant
        photoHelper = GridPhotoChooseHelper(this, gv_pic, true, !fieldWorkInstant)
//        添加标签
        ctv_add_tag.setOnClickListener {
            // Tapping a checked tag clears the label: removing labelId and labelType makes
            // submitSignIn refuse again, and every row after the container's first child is
            // removed.
            if (ctv_add_tag.isChecked) {
                params.remove("labelId")
                params.remove("labelType")
                ctv_add_tag.isChecked = false
                ctv_add_tag.text = ""
                ll_specific_tag_info_container.visibility = View.GONE
                ll_specific_tag_info_container.removeViews(1, ll_specific_tag_info_container.childCount - 1)
            } else {
                FieldworkTagsActivity.startForResult(this, REQUEST_CODE_CHOOSE_TAG)
            }
        }

//        可见范围
        tv_visible_range.setOnClickListener {
            // Passes the current selection in, so the contact picker opens with those users
            // already chosen.
            ContactActivity.Builder(mActivity)
                    .selectUsers(selectedUsers)
                    .showDepartment()
                    .mode(ContactActivity.Mode.Multi)
                    .enableSelectAll()
                    .startForResult(REQUEST_CODE_CHOOSE_COLLEAGUE)
        }

//        地图
        rl_location.setOnClickListener {
            // currentLocation is still null before the first fix and for a draft until a fix
            // arrives.
            MapViewerActivity.start(this, currentLocation)
        }

        if (fromDraft) {
            // The saved location is copied into params because initLocation does not start
            // locating for drafts; onResume still starts it while currentLocation is null, and a
            // successful fix then overwrites these values.
            val oldDraft = intent.getSerializableExtra("fieldworkFromDraft") as FieldworkDb
            draftTime = oldDraft.draftTime

            tv_location.text = oldDraft.location
            params["longitude"] = oldDraft.longitude
            params["latitude"] = oldDraft.latitude
            params["location"] = oldDraft.location


            if (oldDraft.fieldworkLabel.isNotEmpty()) {
                fieldworkLabel = Gson().fromJson(oldDraft.fieldworkLabel, FieldworkLabel::class.java)
                if (oldDraft.labelData.isNotEmpty()) {
                    // The saved labelData replaces the label's detail list with the values entered
                    // before, so applyTagLabel recreates the rows already filled in.
                    fieldworkLabel?.labelDetails = Gson().fromJson(oldDraft.labelData, object : TypeToken<List<LabelDetail>>() {}.type)
                }
                applyTagLabel()
            }

            if (oldDraft.note.isNotEmpty()) {
                et_remarks.setText(oldDraft.note)
                params["note"] = oldDraft.note
            }


            if (oldDraft.imagesData.isNotEmpty()) {
                // The draft keeps local photo paths as a JSON string list, handed back to the
                // helper.
                val paths = Gson().fromJson<List<String>>(oldDraft.imagesData, object : TypeToken<List<String>>() {}.type)
                photoHelper?.addPictures(paths)
            }

            if (oldDraft.selectedUsers.isNotEmpty()) {
                val users = Gson().fromJson<List<User>>(oldDraft.selectedUsers, object : TypeToken<List<User>>() {}.type)
                setSelectedUsers(users)
            }
        }

    }

    /**
     * Checks run in order: a location text, then a chosen label, then every tag row must be
     * filled. collectTagData writes labelData into params, so it must run before the parts are
     * built; photos follow as file parts under "imageFiles[]".
     */
    private fun submitSignIn() {
        val s = tv_location.text
        when {
            s == null || s.isEmpty() -> {
                Toast.makeText(this, "无法定位，不能创建", Toast.LENGTH_SHORT).show()
            }
            !params.containsKey("labelId") -> Toast.makeText(this, "请选择标签", Toast.LENGTH_SHORT).show()
            else -> {
                params["note"] = et_remarks.text.toString().trim()
                if (!collectTagData()) {
                    return
                }
                val parts = mutableListOf<MultipartBody.Part>()
                params.forEach {
                    parts.add(MultipartBody.Part.createFormData(it.key, it.value.toString()))
                }
                photoHelper?.paths?.forEach {
                    parts.add(AppClient.prepareFilePart("imageFiles[]", it))
                }

                AppClient.apiStore.addFieldwork(*parts.toTypedArray())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : ApiCallback<Any>(this) {
                            // After the base callback handles the error, only a new entry is
                            // offered saving as a draft; a failing draft stays as it was stored.
                            override fun onError(e: Throwable) {
                                super.onError(e)
                                if (!fromDraft) {
                                    showSaveDraftDialog()
                                }
                            }

                            override fun onResult(model: Any?) {
                                ToastUtils.showShort(this@CreateFieldworkActivity, "签到成功")
                                MainRxBus.get().post(WorkRefreshEvent(fieldworkId = 127))
                                if (fromDraft) {
                                    // Deletes the row matching both this draft's draftTime and the
                                    // current user's id, then posts DraftNumChange so draft counts
                                    // can update.
                                    DataSupport.deleteAll(FieldworkDb::class.java, "draftTime = ? and userId = ?", draftTime.toString(), AuthManager.getUserInfo(mActivity).userId.toString())
                                    MainRxBus.get().post(DraftNumChange())
                                }
                                finish()
                            }
                        })


            }
        }
    }

    private fun showSaveDraftDialog() {
        SureOrCancelDialog.newInstance("提交失败，是否保存到草稿箱？").apply {
            setOnSureClickListener {
                saveDraft()
            }
        }.show(supportFragmentManager, "draft")
    }

    /**
     * Reads location, note and labelData back from params; submitSignIn set note and labelData
     * just before the failed upload, and the location keys come from a fix or the draft. Inside
     * apply, draftTime is the new row's field, stamped now as its later deletion key. The screen
     * closes only when save() succeeds.
     */
    private fun saveDraft() {
        FieldworkDb().apply {
            userId = AuthManager.getUserInfo(mActivity).userId
            longitude = params["longitude"] as Double
            latitude = params["latitude"] as Double
            location = params["location"] as String
            // The this@ qualifier is needed because FieldworkDb has its own fieldworkLabel and
            // selectedUsers fields.
            this@CreateFieldworkActivity.fieldworkLabel?.let {
                this.fieldworkLabel = Gson().toJson(it)
            }
            note = params["note"] as String
            labelData = params["labelData"] as String

            if (this@CreateFieldworkActivity.selectedUsers.isNotEmpty()) {
                this.selectedUsers = Gson().toJson(this@CreateFieldworkActivity.selectedUsers)
            }


            photoHelper?.let {
                this.imagesData = Gson().toJson(it.paths)
            }
            draftTime = System.currentTimeMillis()
            if (save()) {
                Toast.makeText(this@CreateFieldworkActivity, "成功存至草稿箱", Toast.LENGTH_SHORT).show()
                MainRxBus.get().post(DraftNumChange())
                finish()
            } else {
                Toast.makeText(this@CreateFieldworkActivity, "保存失败，请重试", Toast.LENGTH_SHORT).show()
            }
        }
    }

    //提交拜访标签的值
    private fun collectTagData(): Boolean {
        // Stops at the first empty row, naming its field in a toast and returning false, so
        // nothing is uploaded and labelData keeps its old value. Otherwise each detail is copied
        // with the entered value as labelDetailContent and the list is stored as JSON; with no
        // tagged rows this is "[]".
        val list = mutableListOf<LabelDetail>()
        for (i in 0..ll_specific_tag_info_container.childCount) {
            ll_specific_tag_info_container.getChildAt(i).run {
                if (this is ItemSpecificTagInfoView && tag != null) {
                    val labelDetail = tag as LabelDetail
                    val value = value()
                    if (value.isEmpty()) {
                        Toast.makeText(this@CreateFieldworkActivity, "请输入${labelDetail.labelDetailName}", Toast.LENGTH_SHORT).show()
                        return false
                    }
                    list.add(labelDetail.copy(labelDetailContent = value))
                }
            }
        }
        params["labelData"] = Gson().toJson(list)
        return true
    }

    /**
     * Sets labelId and labelType, which submitSignIn requires, and shows the rows. For the label
     * "拜访客户" a clickable row that opens the customer picker is added first, so it sits above the
     * detail rows.
     */
    private fun applyTagLabel() {
        fieldworkLabel?.let {
            params["labelId"] = it.labelId
            params["labelType"] = it.labelType
            ctv_add_tag.isChecked = true
            ctv_add_tag.text = it.labelName
            ll_specific_tag_info_container.visibility = View.VISIBLE
            when (it.labelName) {
            //拜访客户
                "拜访客户" -> {
                    val visitCustomerSelectView = ItemSpecificTagInfoView(this)
                    visitCustomerSelectView.mode(ItemSpecificTagInfoView.MODE.CLICK)
                    visitCustomerSelectView.setOnClickListener {
                        CustomerPickerActivity.startForResult(this, REQUEST_CODE_CHOOSE_CUSTOMER)
                    }

                    ll_specific_tag_info_container.addView(visitCustomerSelectView)
                }
            }
            addTagDetailViews(it)
        }
    }

    /**
     * Battery_Saving mode is used. A fix stores the location, shows the address and writes
     * coordinates into params. The first four failures return early without stopping, so the
     * client keeps trying; only the fifth counted failure shows a toast with locationDetail and,
     * for error code 12, a dialog opening system location settings when some activity can handle
     * that intent. Locating stops after a fix or that fifth failure.
     */
    private fun initLocation() {
        locationClient = AMapLocationClient(applicationContext)
        val option = AMapLocationClientOption()
        option.locationMode = AMapLocationClientOption.AMapLocationMode.Battery_Saving
        locationClient.setLocationOption(option)
        locationClient.setLocationListener { location ->
            val errorCode = location.errorCode
            if (errorCode == 0) {
                this.currentLocation = location
                tv_location.text = location.address
                params["longitude"] = location.longitude
                params["latitude"] = location.latitude
                params["location"] = location.address
            } else {
                locationFailCount++
                // keep locating until the fifth failure
                if (locationFailCount != 5) {
                    return@setLocationListener
                }
                if (errorCode == 12) {
                    SureOrCancelDialog.newInstance("请打开GPS开关", "取消", "开启").apply {
                        setOnSureClickListener {
                            val locationIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            if (locationIntent.resolveActivity(packageManager) != null) {
                                this@CreateFieldworkActivity.startActivity(locationIntent)
                            }
                        }
                    }.show(supportFragmentManager, "gps")
                }
                Toast.makeText(this@CreateFieldworkActivity, location.locationDetail, Toast.LENGTH_SHORT).show()
            }
            locationClient.stopLocation()
        }
        // Only a new entry starts locating here; a draft shows its saved location first.
        if (!fromDraft) {
            locationFailCount = 0
            locationClient.startLocation()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK are ignored, and a customer result that parses to null
        // leaves the rows unchanged.
        if (resultCode == Activity.RESULT_OK)
            when (requestCode) {
                REQUEST_CODE_CHOOSE_TAG -> {
                    fieldworkLabel = FieldworkTagsActivity.parseResult(data)
                    applyTagLabel()
                }
                REQUEST_CODE_CHOOSE_CUSTOMER -> {
                    val customer = CustomerPickerActivity.parseResult(data) ?: return
                    fillCustomerInfo(customer)
                }
                REQUEST_CODE_CHOOSE_COLLEAGUE -> {
                    val users = ContactActivity.parseUsers(data)
                    setSelectedUsers(users)
                }
            }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_fieldwork)
        // Asks for coarse and fine location; the result is not awaited, so initViews and
        // initLocation run straight after.
        RxPermissions(this)
                .request(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe()
        fromDraft = intent.getBooleanExtra("fromDraft", false)
        initTitleBar()
        initViews()
        initLocation()
    }

    /**
     * Stops and then destroys the client that initLocation created in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        locationClient.stopLocation()
        locationClient.onDestroy()
    }

    /**
     * Restarts locating on every resume until a fix exists, including for drafts and after
     * returning from the location settings screen.
     */
    override fun onResume() {
        super.onResume()
        if (currentLocation == null) {
            locationFailCount = 0
            locationClient.startLocation()
        }
    }

}

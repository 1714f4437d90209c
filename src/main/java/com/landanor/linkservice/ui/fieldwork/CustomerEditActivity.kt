/*
 * Lets the user edit a fieldwork customer received in the "customer" intent extra: onCreate reads
 * it, setupTitleBar makes the title-bar menu call saveCustomer, and fillFields prefills the three
 * EditTexts. saveCustomer validates the fields and sends the update off the main thread. On
 * success it closes the screen and posts a FieldworkCustomerUpdateEvent on MainRxBus so that list
 * screens can reload.
 */
package com.landanor.linkservice.ui.fieldwork

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.Toast

import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.FieldworkCustomer
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.FieldworkCustomerUpdateEvent
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.view.TitleBar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.startActivity

class CustomerEditActivity : KtBaseActivity() {
    /**
     * Set once in onCreate; saveCustomer uses it with !!, so the screen expects start to have
     * supplied the extra.
     */
    private var customer: FieldworkCustomer? = null

    private fun setupTitleBar() {
        findViewById<TitleBar>(R.id.title_bar).setTitle("编辑客户")
        findViewById<TitleBar>(R.id.title_bar).setMenuWithText("保存") { saveCustomer() }
    }

    private fun saveCustomer() {
        val name = findViewById<EditText>(R.id.et_customer_name).text.toString()
        val phone = findViewById<EditText>(R.id.et_customer_phone).text.toString()
        val address = findViewById<EditText>(R.id.et_customer_address).text.toString()
        // Checks run name, phone, address and stop at the first failure, so a blank name and a
        // blank phone show only the name toast.
        if (name.isBlank()) {
            Toast.makeText(this, "请输入名称", Toast.LENGTH_SHORT).show()
            return
        }
        // Phone must be exactly 11 digits
        if (phone.isBlank() || phone.length != 11 || !TextUtils.isDigitsOnly(phone)) {
            Toast.makeText(this, "请输入电话", Toast.LENGTH_SHORT).show()
            return
        }
        if (address.isBlank()) {
            Toast.makeText(this, "请输入地址", Toast.LENGTH_SHORT).show()
            return
        }
        // subscribeOn runs the request on the IO pool; observeOn brings onResult back to the main
        // thread, where the toast and finish can run.
        AppClient.apiStore.updateAssociateCustomer(customer!!.customerId, name, phone, address)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any>(this) {
                    override fun onResult(model: Any?) {
                        Toast.makeText(this@CustomerEditActivity, "保存成功", Toast.LENGTH_SHORT).show()
                        finish()
                        // CustomerPickerActivity subscribes to this event and reloads its list on
                        // its next resume.
                        MainRxBus.get().post(FieldworkCustomerUpdateEvent())
                    }
                })
    }

    private fun fillFields() {
        // A field is filled only when its stored value is non-null and not blank; otherwise the
        // layout's default text stays.
        customer?.customerName?.apply {
            if (isNotBlank())
                findViewById<EditText>(R.id.et_customer_name).setText(this)
        }
        customer?.customerPhone?.apply {
            if (isNotBlank())
                findViewById<EditText>(R.id.et_customer_phone).setText(this)
        }
        customer?.location?.apply {
            if (isNotBlank())
                findViewById<EditText>(R.id.et_customer_address).setText(this)
        }
        // Puts the cursor after the prefilled name, so a 4-character name gives selection index 4
        // and an empty one gives 0.
        findViewById<EditText>(R.id.et_customer_name).setSelection(findViewById<EditText>(R.id.et_customer_name).text.length)
    }

    companion object {
        fun start(context: Context, item: FieldworkCustomer) {
            context.startActivity<CustomerEditActivity>("customer" to item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_edit)
        customer = intent.getParcelableExtra("customer")
        setupTitleBar()
        fillFields()
    }
}

/*
 * This screen is the first step of company sign-up. It collects the company name, the legal
 * person's name, a phone number, an SMS code and a password. Tapping the fetch link checks the
 * phone, starts a 60-second countdown that keeps the link disabled, encodes the phone off the main
 * thread and asks the server to send a code. Tapping next runs validateAndCollect, which fills
 * registerParams only when every field passes, and then opens CompanyRegisterLicenseActivity with
 * that map. Views are looked up by id each time they are used.
 */
package com.landanor.linkservice.ui.login

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.text.TextUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.http.HttpResponse
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.utils.Utils
import com.landanor.linkservice.view.TitleBar

import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CompanyRegisterActivity : KtBaseActivity() {
    companion object {
        /**
         * The intent carries no extras, and this screen reads nothing from its intent.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, CompanyRegisterActivity::class.java))
        }
    }

    /**
     * This is the flatMap step of the send-code chain. It takes the encoded phone string and
     * returns the API Single that asks the server to send the code.
     */
    class PhoneCodeMapper<T,R> : io.reactivex.functions.Function<String, Single<HttpResponse<Any>>> {

        companion object {
            /**
             * One shared instance is passed to flatMap, so no mapper is built per request.
             */
            val mapper = PhoneCodeMapper<Any,Any>()

        }
        override fun apply(it: String): Single<HttpResponse<Any>> {
            return requestPhoneCode(it)
        }

        fun requestPhoneCode(it: String): Single<HttpResponse<Any>> {
            return AppClient.apiStore.mobilePhoneCode(it)
        }

    }

    /**
     * Wrapping the encoding as a Single source makes Utils.encodePhone run on the subscribe
     * scheduler, which is io, and not on the click thread.
     */
    class PhoneEncodeSubscriber(private val phone:String) : SingleOnSubscribe<String> {
        override fun subscribe(it: SingleEmitter<String>) {
            it.onSuccess(Utils.encodePhone(phone))
        }

    }

    /**
     * Counts down 60 seconds in 1-second ticks. Each tick greys the link and shows the remaining
     * whole seconds, so 45300 ms left shows 45. onFinish restores the colour and the fetch label
     * and enables the link again.
     */
    @SuppressLint("SetTextI18n")
    private val timer: CountDownTimer = object : CountDownTimer(60 * 1000, 1000) {
        override fun onFinish() {
            findViewById<TextView>(R.id.tv_fetch_verification_code).setTextColor(ContextCompat.getColor(this@CompanyRegisterActivity, R.color.register_verification_code_text))
            findViewById<TextView>(R.id.tv_fetch_verification_code).text = getText(R.string.register_fetch_verification_code)
            findViewById<TextView>(R.id.tv_fetch_verification_code).isEnabled = true
        }

        override fun onTick(millisUntilFinished: Long) {
            findViewById<TextView>(R.id.tv_fetch_verification_code).setTextColor(ContextCompat.getColor(this@CompanyRegisterActivity, R.color.text_grey))
            findViewById<TextView>(R.id.tv_fetch_verification_code).text = "${millisUntilFinished / 1000} 秒后重发"
        }

    }
    /**
     * The layout must be set before the setup helpers run, because each of them finds views in it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_register)
        setupTitleBar()
        bindFetchCodeClick()
        bindPasswordAndNext()
    }

    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }

    private fun setupTitleBar() {
        findViewById<TitleBar>(R.id.title_bar).setTitle("公司注册")
        findViewById<TitleBar>(R.id.title_bar).style(TitleBar.STYLE.BLUE)
    }

    private fun bindFetchCodeClick() {
         findViewById<TextView>(R.id.tv_fetch_verification_code).setOnClickListener {
             requestVerificationCode()
         }
    }
    private fun bindPasswordAndNext() {
       // Unselected means the password is masked, and togglePasswordVisibility flips this state.
       findViewById<ImageView>(R.id.iv_company_password_cipher).isSelected = false
        findViewById<ImageView>(R.id.iv_company_password_cipher).setOnClickListener {
                togglePasswordVisibility()
        }
        findViewById<TextView>(R.id.tv_to_next).setOnClickListener {
            // The screen moves on only when every check passes. The map it passes is this
            // activity's own field, which validateAndCollect has just filled.
            if(this.validateAndCollect()){
             CompanyRegisterLicenseActivity.start(this, registerParams)
            }
        }
    }
    /**
     * validateAndCollect writes this map and the next click sends it on. Its keys become the
     * form-part names that the licence step submits.
     */
    private val registerParams = HashMap<String, String>()
    private fun togglePasswordVisibility() {
        findViewById<ImageView>(R.id.iv_company_password_cipher).isSelected = !findViewById<ImageView>(R.id.iv_company_password_cipher).isSelected
        if (findViewById<ImageView>(R.id.iv_company_password_cipher).isSelected) {
            findViewById<ImageView>(R.id.iv_company_password_cipher).setImageResource(R.drawable.displaycipher)
            // When selected, the password shows as plain text with the display icon. Otherwise the
            // password variation masks it.
            findViewById<EditText>(R.id.et_company_password).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        } else {
            findViewById<ImageView>(R.id.iv_company_password_cipher).setImageResource(R.drawable.nocipher)
            findViewById<EditText>(R.id.et_company_password).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }

        // After the input type switch, the cursor is put back after the last character so that
        // typing continues at the end.
        findViewById<EditText>(R.id.et_company_password).setSelection(findViewById<EditText>(R.id.et_company_password).text.length)
    }
    @SuppressLint("CheckResult")
    private fun requestVerificationCode() {
        val phone = findViewById<EditText>(R.id.et_company_phone).text.toString()
        // The phone must be exactly 11 digits. On failure the field's hint is shown as the
        // message, so a 10-digit entry is rejected before the timer starts.
        if(phone.isBlank()|| phone.length != 11 || !TextUtils.isDigitsOnly(phone) ){
            ToastUtils.showShort(this@CompanyRegisterActivity, findViewById<EditText>(R.id.et_company_phone).hint.toString())
            return
        }
        // The countdown starts and the link is disabled before the request is sent, so a second
        // tap cannot send again. Only onFinish enables the link again.
        timer.start()
        findViewById<TextView>(R.id.tv_fetch_verification_code).isEnabled = false
        // The phone is encoded on the io thread, flatMapped to the send-code call, and the result
        // is delivered to ApiCallback on the main thread. Only a success shows the sent toast.
        Single.create(PhoneEncodeSubscriber(phone)).flatMap(PhoneCodeMapper.mapper)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<Any>(this@CompanyRegisterActivity) {
                override fun onResult(model: Any?) {
                    Toast.makeText(this@CompanyRegisterActivity, "验证码已发送", Toast.LENGTH_SHORT).show()
                }
            })
    }

   /**
    * Checks the fields in form order and stops at the first failure, showing that field's hint.
    * The code must be exactly 6 digits, so "12345" fails. The map is written only after every
    * check passes.
    */
   private  fun validateAndCollect(): Boolean {
        val companyName = findViewById<EditText>(R.id.et_company_name).text.toString()
        val companyLegalName = findViewById<EditText>(R.id.et_company_legal_name).text.toString()
        val companyPhone = findViewById<EditText>(R.id.et_company_phone).text.toString()
        val companyVerificationCode = findViewById<EditText>(R.id.et_company_verification_code).text.toString()
        val companyPassword = findViewById<EditText>(R.id.et_company_password).text.toString()
        if(companyName.isBlank()){
            ToastUtils.showShort(this@CompanyRegisterActivity, findViewById<EditText>(R.id.et_company_name).hint.toString())
            return false
        }
        if(companyLegalName.isBlank()){
            ToastUtils.showShort(this@CompanyRegisterActivity, findViewById<EditText>(R.id.et_company_legal_name).hint.toString())
            return false
        }
        if(companyPhone.isBlank()|| companyPhone.length != 11 || !TextUtils.isDigitsOnly(companyPhone)) {
            ToastUtils.showShort(this@CompanyRegisterActivity, findViewById<EditText>(R.id.et_company_phone).hint.toString())
            return false
        }
        if(companyVerificationCode.isBlank()|| companyVerificationCode.length != 6 || !TextUtils.isDigitsOnly(companyVerificationCode)) {
            ToastUtils.showShort(this@CompanyRegisterActivity, findViewById<EditText>(R.id.et_company_verification_code).hint.toString())
            return false
        }
        if(companyPassword.isBlank()){
            ToastUtils.showShort(this@CompanyRegisterActivity, findViewById<EditText>(R.id.et_company_password).hint.toString())
            return false}

        registerParams["companyName"] = companyName
        registerParams["name"] = companyLegalName
        // The phone number is stored under the key username, and the password under secretkey.
        registerParams["username"] = companyPhone
        registerParams["code"] = companyVerificationCode
        registerParams["secretkey"] = companyPassword
        return true
    }

}

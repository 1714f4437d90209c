/*
 * Drives a password-reset screen: the user enters an 11-digit phone number, requests an SMS code,
 * types a new password twice and submits. A code request first encodes the phone through
 * Utils.encodePhone inside a Single, then flatMaps into the code endpoint, running on the IO
 * scheduler and delivering results on the main thread. One shared 60-second CountDownTimer
 * disables the fetch button while it counts down and re-enables it when it ends. Submitting builds
 * an ordered field map, calls the reset endpoint, and closes the screen on success.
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
import android.widget.Toast

import com.landanor.linkservice.R
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.view.TitleBar
import com.landanor.linkservice.pojo.http.HttpResponse
import com.landanor.linkservice.utils.Utils

import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_recover_password.*

class RecoverPasswordActivity : KtBaseActivity() {
    // Runs 60 seconds with one tick per second; onTick shows whole seconds left, so 59999 ms /
    // 1000 displays 59. It is kept as a field so the same timer instance restarts each time a code
    // is requested.
    private val countdownTimer = object : CountDownTimer(60000, 1000) {
        override fun onFinish() {
            // Restores the colour, label and enabled state that sendVerificationCode and onTick
            // changed, so a new code can be requested.
            tv_fetch_verification_code!!.setTextColor(ContextCompat.getColor(this@RecoverPasswordActivity, R.color.register_verification_code_text))
            tv_fetch_verification_code!!.text = getText(R.string.register_fetch_verification_code)
            tv_fetch_verification_code!!.isEnabled = true
        }

        override fun onTick(millisUntilFinished: Long) {
            tv_fetch_verification_code!!.setTextColor(ContextCompat.getColor(this@RecoverPasswordActivity, R.color.text_grey))
            tv_fetch_verification_code!!.text = "${millisUntilFinished / 1000} 秒后重发"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the binding calls below, because they reach views through
        // the synthetic accessors.
        setContentView(R.layout.activity_recover_password)
        initTitleBar()
        bindFetchCodeClick()
        bindClickListeners()
    }

    override fun onDestroy() {
        countdownTimer.cancel()
        super.onDestroy()
    }

    private fun initTitleBar() {
        title_bar!!.setTitle("找回密码")
        title_bar!!.style(TitleBar.STYLE.BLUE)
    }

    private fun bindClickListeners() {
        // The icon's selected flag records whether the password is shown; starting at false
        // matches the masked input.
        iv_password_cipher!!.isSelected = false
        iv_password_cipher!!.setOnClickListener {
            iv_password_cipher!!.isSelected = !iv_password_cipher!!.isSelected
            // Flipping the flag picks the input type: selected shows plain text with the open
            // icon, unselected masks the text again.
            et_password!!.inputType = if (iv_password_cipher!!.isSelected) {
                iv_password_cipher!!.setImageResource(R.drawable.displaycipher)
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                iv_password_cipher!!.setImageResource(R.drawable.nocipher)
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // Changing inputType moves the cursor, so it is put back at the end of the current
            // text.
            et_password!!.setSelection(et_password!!.text.length)
        }
        iv_password_repeat_cipher!!.isSelected = false
        // Same show/hide toggle as above, applied to the confirmation field and its own icon.
        iv_password_repeat_cipher!!.setOnClickListener {
            iv_password_repeat_cipher!!.isSelected = !iv_password_repeat_cipher!!.isSelected
            et_password_repeat!!.inputType = if (iv_password_repeat_cipher!!.isSelected) {
                iv_password_repeat_cipher!!.setImageResource(R.drawable.displaycipher)
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                iv_password_repeat_cipher!!.setImageResource(R.drawable.nocipher)
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            et_password_repeat!!.setSelection(et_password_repeat!!.getText().length)
        }
        tv_submit!!.setOnClickListener { submitRetrievePassword() }
    }

    @SuppressLint("CheckResult")
    private fun submitRetrievePassword() {
        val mobile = et_phone!!.text.toString().trim()
        // The trimmed phone must be exactly 11 digits: " 13800000000 " passes, while "1380000000a"
        // fails isDigitsOnly and gets the phone-number prompt.
        if (!mobile.isNullOrEmpty() && mobile.length == 11 && TextUtils.isDigitsOnly(mobile)) {
            // Fields are checked in the order code, password, confirmation; the first empty one
            // shows its toast and stops the submit.
            if (et_verification_code!!.text.isNullOrEmpty()) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
                return
            }
            if (et_password!!.text.isNullOrEmpty()) {
                Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
                return
            }
            if (et_password_repeat!!.text.isNullOrEmpty()) {
                Toast.makeText(this, "请输入确认密码", Toast.LENGTH_SHORT).show()
                return
            }
            // LinkedHashMap keeps the request fields in insertion order; every value is trimmed
            // before it is sent.
            LinkedHashMap<String, Any>()
                    .apply {
                        put("username", mobile)
                        put("code", et_verification_code.text.toString().trim())
                        put("newSecretkey", et_password.text.toString().trim())
                        put("confirmSecretkey", et_password_repeat.text.toString().trim())
                    }
                    .apply {
                        // Inside this second apply, this is the filled map, which becomes the
                        // retrievePassword request body.
                        AppClient.apiStore
                                .retrievePassword(this)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(object : ApiCallback<Any>(this@RecoverPasswordActivity) {
                                    override fun onResult(model: Any?) {
                                        Toast.makeText(this@RecoverPasswordActivity, "重置密码成功", Toast.LENGTH_SHORT).show()
                                        // The screen closes only when onResult is called with a
                                        // successful reply.
                                        this@RecoverPasswordActivity.finish()
                                    }
                                })
                    }
        } else {
            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show()
        }
    }

    private fun bindFetchCodeClick() {
        tv_fetch_verification_code.setOnClickListener { sendVerificationCode() }
    }

    @SuppressLint("CheckResult")
    private fun sendVerificationCode() {
        val mobile = et_phone!!.text.toString().trim()
        if (!mobile.isNullOrEmpty() && mobile.length == 11 && TextUtils.isDigitsOnly(mobile)) {
            // Encoding runs inside the Single's subscribe, so subscribeOn(io) moves it off the
            // main thread together with the network call.
            Single.create(PhoneEncodingSubscriber(mobile))
                    .flatMap(SendCodeMapper)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ApiCallback<Any>(this@RecoverPasswordActivity) {
                        override fun onResult(model: Any?) {
                            Toast.makeText(this@RecoverPasswordActivity, "验证码已发送", Toast.LENGTH_SHORT).show()
                        }
                    })
            // The countdown and the disabled button start right after subscribing, without waiting
            // for the server's reply.
            countdownTimer.start()
            tv_fetch_verification_code!!.isEnabled = false
        } else {
            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * Entry point that starts this screen from any Context without extras.
         */
        fun start(context: Context) {
            context.startActivity(
                    Intent(context, RecoverPasswordActivity::class.java)
            )
        }
    }

    // Emits the encoded phone once when subscribed, feeding SendCodeMapper.
    private class PhoneEncodingSubscriber (private val phone: String): SingleOnSubscribe<String> {
        override fun subscribe(emitter: SingleEmitter<String>) {
            emitter.onSuccess(Utils.encodePhone(phone))
        }
    }

    // Stateless object used as the flatMap function, turning the encoded phone into the
    // code-request Single.
    private object SendCodeMapper: Function<String, Single<HttpResponse<Any>>> {

        private fun requestPhoneCode(phone: String): Single<HttpResponse<Any>> {
            // 发送短信验证码
            return AppClient.apiStore.mobilePhoneCode(phone)
        }

        override fun apply(t: String): Single<HttpResponse<Any>> {
            return requestPhoneCode(t)
        }
    }

}

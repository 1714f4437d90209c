/*
 * Lets the user change their password using three masked fields, each with an eye icon that shows
 * or hides its text, and a reset button that checks the input before sending it. Validation copies
 * the field text into the three properties, and the request reads those properties, so validation
 * must always run first. On success the user is sent to the login screen and this screen closes.
 */
package com.landanor.linkservice.ui.mine

import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import com.landanor.linkservice.R
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.login.LoginActivity
import com.landanor.linkservice.view.TitleBar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_modify_password.*

class ModifyPasswordActivity : KtBaseActivity(){
    // Filled by validateInput and read by submitPassword, so they hold the values from the last
    // check.
    private  var oldPassword = ""
    private  var newPassword = ""
    private  var confirmPassword = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_password)
        initViews()
    }

    private fun initViews() {
        tb_modify_password.setTitle(R.string.str_modify_password)
        tb_modify_password.style(TitleBar.STYLE.BLUE)
        iv_psw_old.setOnClickListener {
            togglePasswordVisibility(iv_psw_old, et_psw_old)
        }
        iv_psw_new.setOnClickListener {
            togglePasswordVisibility(iv_psw_new, et_psw_new)
        }
        iv_psw_new_confirm.setOnClickListener {
            togglePasswordVisibility(iv_psw_new_confirm, et_psw_new_confirm)
        }
        tv_reset_password.setOnClickListener {
            if (validateInput()){
                submitPassword()
            }
        }

    }

    // The icon's selected state flips on each tap and doubles as the visibility flag, so each icon
    // tracks its own field. The selection is then put at the end of the text so typing continues
    // after the existing characters once the input type changes.
    private fun togglePasswordVisibility(view:ImageView,view1:EditText){
        view.isSelected = !view.isSelected
        if (view.isSelected) {
            //显示密码
            view.setImageResource(R.drawable.displaycipher)
            view1.inputType = (InputType.TYPE_CLASS_TEXT
                    or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
        } else {//隐藏密码
            view.setImageResource(R.drawable.nocipher)
            view1.inputType = (InputType.TYPE_CLASS_TEXT
                    or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        }
        view1.setSelection(view1.text.length)
    }


    // Allowed lengths run from 6 to 12 inclusive: 5 or 13 characters fail, while 6 and 12 pass.
    private fun isInvalidLength(s: String) = s.length !in 6..12

    // Sends the stored values on an IO thread and handles the reply on the main thread. Only the
    // success case is overridden here.
    private fun submitPassword() {
        AppClient.apiStore
                .updatePassword(oldPassword, newPassword, confirmPassword)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any>(this){
                    override fun onResult(data: Any?) {
                        Toast.makeText(this@ModifyPasswordActivity,"成功",Toast.LENGTH_SHORT).show()
                        LoginActivity.start(this@ModifyPasswordActivity)
                        finish()
                    }
                })
    }

    // Checks run in order and only the first failure's message is shown: a blank old password,
    // then a new password outside 6 to 12 characters, then a mismatch. The old password is only
    // tested for blankness, so "ab" passes. The else branch returns true straight out of the
    // method and skips the toast.
    private fun validateInput(): Boolean {

        oldPassword = et_psw_old.text.toString()

        newPassword = et_psw_new.text.toString()
        confirmPassword = et_psw_new_confirm.text.toString()

        val toast = when {
            oldPassword.isBlank() -> "旧密码无效"
            isInvalidLength(newPassword) -> "新密码格式错误"
            newPassword != confirmPassword -> "再次输入密码错误"
            else -> return true
        }
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show()
        return false
    }
}

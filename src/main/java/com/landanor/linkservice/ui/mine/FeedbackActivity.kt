/*
 * Shows a text box for user feedback and sends its contents to the server when the title bar's
 * submit action is tapped. The upload runs on an IO thread; once ApiCallback reports a result on
 * the main thread, a toast is shown and the screen closes.
 */
package com.landanor.linkservice.ui.mine

import android.os.Bundle
import android.widget.Toast

import com.landanor.linkservice.R
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.view.TitleBar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_feedback.*

class FeedbackActivity : KtBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        tb_feedback.style(TitleBar.STYLE.BLUE)
        tb_feedback.setTitle(R.string.str_feedback)
        tb_feedback.setMenuWithText(R.string.str_submit) {
            submitFeedback()
        }

    }

    private fun submitFeedback() {
        // Empty or blank input returns silently: no request is made and no message is shown.
        if (et_feedback.text.isNullOrBlank()) return
        AppClient.apiStore.uploadFeedback(et_feedback.text.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any>(this) {
                    override fun onResult(model: Any?) {
                        Toast.makeText(this@FeedbackActivity, "成功", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                })
    }
}

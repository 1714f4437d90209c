/*
 * Lets the user pick one fieldwork label from two groups of tags and hands it back to the calling
 * activity. A caller starts it with startForResult and reads the choice with parseResult; both
 * sides use the "label" extra. onCreate sets up the title bar and wires any tags already in the
 * layout. It then fetches labels off the main thread and inflates one checkable view per label,
 * keeping the label object in that view's tag. Every click handler shares selectedView, so at most
 * one tag is checked, and the confirm action returns that tag's label with RESULT_OK.
 */
package com.landanor.linkservice.ui.fieldwork

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckedTextView
import android.widget.Toast
import com.google.android.flexbox.FlexboxLayout
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.FieldworkLabel
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.view.TitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class FieldworkTagsActivity : KtBaseActivity() {
    companion object {
        fun startForResult(activity: Activity, requestCode: Int) {

            activity.startActivityForResult(
                Intent(
                    activity, FieldworkTagsActivity::class.java
                ), requestCode
            )
        }

        /**
         * Yields null when data is null or has no "label" extra, as when the activity closes
         * without the confirm action ever calling setResult.
         */
        fun parseResult(data: Intent?): FieldworkLabel? {
            return (data?.getSerializableExtra("label")) as FieldworkLabel?
        }
    }

    private var selectedView: CheckedTextView? = null
    /**
     * Keeps a single selection by toggling: picking B after A toggles A off and B on, while
     * tapping the already selected tag toggles it twice, so it stays checked.
     */
    private val tagClickListener = View.OnClickListener {
        var tagView: CheckedTextView? = it as? CheckedTextView
        if (tagView == null) return@OnClickListener
        selectedView?.toggle()
        selectedView = tagView
        selectedView?.toggle()
    }

    private fun loadFieldworkLabels() {
        AppClient.apiStore
            .fetchFieldworkLabels()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<List<FieldworkLabel>>(this) {
                override fun onResult(model: List<FieldworkLabel>?) {

                    // A null list adds nothing. Each view uses the default container only for its
                    // layout params, since attach is false, and is then added to the container
                    // that matches labelSourceType.
                    model?.forEach {
                        var tv = layoutInflater.inflate(
                            R.layout.item_fieldwork_label,
                            findViewById(R.id.fbl_default_tags_container),
                            false
                        ) as CheckedTextView
                        tv.text = it.labelName
                        tv.setOnClickListener(tagClickListener)
                        // ConfirmAction reads this tag back as the label it returns.
                        tv.tag = it

                        findViewById<FlexboxLayout>(
                            if (it.labelSourceType == "DEFAULT") R.id.fbl_default_tags_container
                            else R.id.fbl_self_define_tags_container
                        ).addView(tv)
                    }
                }
            })
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fieldwork_tags)
        setupTitleBar()
        // Runs before loadFieldworkLabels, so it only reaches tags declared in the layout; fetched
        // tags get tagClickListener instead.
        setupTagClickListeners()

        loadFieldworkLabels()

    }

    private fun setupTitleBar() {
        findViewById<TitleBar>(R.id.title_bar).also {
            it.setTitle("标签")
            it.setMenuWithText("确定", ConfirmAction())
        }
    }

    private fun setupTagClickListeners() {
        // The range includes childCount, where getChildAt returns null; the is-check skips that
        // index and any child that is not checkable.
        for (i in 0..findViewById<FlexboxLayout>(R.id.fbl_default_tags_container).childCount) {
            var childview =
                findViewById<FlexboxLayout>(R.id.fbl_default_tags_container).getChildAt(i)
            if (childview is CheckedTextView)
                childview.setOnClickListener {
                    selectedView?.isChecked = false
                    selectedView = it as CheckedTextView
                    selectedView?.isChecked = true
                }
        }
        for (i in 0..findViewById<FlexboxLayout>(R.id.fbl_self_define_tags_container).childCount) {
            var childView =
                findViewById<FlexboxLayout>(R.id.fbl_self_define_tags_container).getChildAt(i)

            if (childView is CheckedTextView)
                childView.setOnClickListener {
                    selectedView?.isChecked = false
                    selectedView = it as CheckedTextView
                    selectedView?.isChecked = true
                }
        }
    }

    private inner class ConfirmAction : Function1<View, Unit> {
        override fun invoke(p1: View) {
            // Nothing has been picked yet, so the activity stays open and only shows a prompt.
            if (selectedView == null) {
                Toast.makeText(this@FieldworkTagsActivity, "请选择标签", Toast.LENGTH_SHORT).show()
                return
            }

            var data = Intent()
            // The cast relies on every selectable view having a FieldworkLabel tag, as set in
            // onResult.
            data.putExtra("label", selectedView?.tag as FieldworkLabel)
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }


}

/*
 * A compound row that shows a key label with either an editable value field or an arrow, depending
 * on its mode. Every constructor inflates the row layout into this frame and applies the current
 * mode. The setters return the view so calls can be chained.
 */
package com.landanor.linkservice.ui.fieldwork

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.landanor.linkservice.R

class ItemSpecificTagInfoView : FrameLayout {

    enum class MODE {
        EDIT, CLICK
    }


    constructor(context: Context?) : super(context) {
        initView(context)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView(context)
    }

    private fun initView(context: Context?) {
        LayoutInflater.from(context)
            .inflate(R.layout.view_specific_tag_info, this)
        // Property initializers run before secondary constructor bodies, so currentMode is already
        // EDIT here and a new row starts editable.
        mode(currentMode)
    }

    private var currentMode: MODE = MODE.EDIT
    /**
     * EDIT shows the value field and hides the arrow; CLICK does the reverse. Views are looked up
     * on each call, so this works any time after inflation.
     */
    fun mode(mode: MODE): ItemSpecificTagInfoView {

        this.currentMode = mode
        when (this.currentMode) {
            MODE.EDIT -> {
                findViewById<ImageView>(R.id.iv_arrow).visibility = View.GONE
                findViewById<EditText>(R.id.et_value).visibility = View.VISIBLE
            }
            MODE.CLICK -> {
                findViewById<ImageView>(R.id.iv_arrow).visibility = View.VISIBLE
                findViewById<EditText>(R.id.et_value).visibility = View.GONE
            }
        }
        return this
    }

    fun setKeyText(charSequence: CharSequence): ItemSpecificTagInfoView {
        findViewById<TextView>(R.id.tv_key).text = charSequence
        return this
    }

    fun setValueText(charSequence: CharSequence): ItemSpecificTagInfoView {
        findViewById<EditText>(R.id.et_value).setText(charSequence)
        return this
    }

    /**
     * Reads the field even in CLICK mode, where it is hidden, returning whatever text was last set
     * or typed.
     */
    fun value(): String {
        return findViewById<EditText>(R.id.et_value).text.toString()
    }
}

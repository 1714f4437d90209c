/*
 * Adds a clear icon to the right compound-drawable slot of the support EditText. The icon shows
 * only while the field has focus and holds text, and touching it empties the field. initView
 * registers the view as its own focus listener and text watcher, so onFocusChange and
 * onTextChanged both drive setClearIconVisible, which swaps the right drawable in or out and keeps
 * the other three. The focused flag is state shared between them: onTextChanged changes the icon
 * only after onFocusChange has recorded focus. Down and up touches go to handleClearTouch and then
 * to the normal EditText handling.
 */
package com.landanor.linkservice.view

import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.text.Editable
import com.landanor.linkservice.R

class ClearEditText : android.support.v7.widget.AppCompatEditText, android.text.TextWatcher, android.view.View.OnFocusChangeListener {

    /**
     * 删除按钮的引用
     */
    private  var clearDrawable: Drawable? = null
    /**
     * 控件是否有焦点
     */
    private  var focused = false //是否获得焦点

    constructor(context: android.content.Context) : this(context,null)

    constructor(context: android.content.Context, attrs: android.util.AttributeSet?) : this(context, attrs, android.R.attr.editTextStyle)

    constructor(context: android.content.Context, attrs: android.util.AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initView()
    }


    private fun initView() {
        //获取EditText的DrawableRight,假如没有设置我们就使用默认的图片
        clearDrawable = compoundDrawables[2]
        if (clearDrawable == null) {
            clearDrawable = ContextCompat.getDrawable(context, R.drawable.eliminate)
        }
        // setCompoundDrawables draws with the bounds a drawable already has, so they are set here
        // once from its intrinsic size.
        clearDrawable!!.setBounds(0, 0, clearDrawable!!.intrinsicWidth, clearDrawable!!.intrinsicHeight)
        //默认设置隐藏图标
        setClearIconVisible(false)
        //设置焦点改变的监听
        onFocusChangeListener = this
        //设置输入框里面内容发生改变的监听
        addTextChangedListener(this)
    }

    /**
     * 因为我们不能直接给EditText设置点击事件，所以我们用记住我们按下的位置来模拟点击事件
     * 当我们按下的位置 在  EditText的宽度 - 图标到控件右边的间距 - 图标的宽度  和
     * EditText的宽度 - 图标到控件右边的间距之间，并且竖直方向在图标的高度范围内，我们就算点击了图标
     */
    private  fun handleClearTouch(event: android.view.MotionEvent) {
        // A null right drawable means the icon is hidden, so touches over that area do nothing.
        if (compoundDrawables[2] != null) {
            val x = event.getX().toInt()
            val y = event.getY().toInt()
            // Here drawable holds the icon height in pixels, and padding is the gap that centres
            // it vertically. For example, a view height of 48 and an icon of 24 give 12, so y must
            // fall strictly between 12 and 36.
            val drawable = compoundDrawables[2].bounds.height()
            val padding = (this.height - drawable) / 2
            // x must lie between where the total right padding (icon plus its padding) starts and
            // where the plain right padding starts.
            if (x > this.width - this.totalPaddingRight
                    && x < this.width - this.paddingRight
                    && y > padding
                    && y < padding + drawable
            ) {
                this.setText("")
            }
        }
    }

    /**
     * 当ClearEditText焦点发生变化的时候，判断里面字符串长度设置清除图标的显示与隐藏
     */
    override fun onFocusChange(v: android.view.View, hasFocus: Boolean) {
        this.focused = hasFocus
        if (hasFocus) {
            // On gaining focus the icon follows the text already present, because onTextChanged
            // reacts only to later edits.
            setClearIconVisible(!text.isNullOrEmpty())
        } else {
            setClearIconVisible(false)
        }
    }

    /**
     * 设置清除图标的显示与隐藏，调用setCompoundDrawables为EditText绘制上去
     * @param visible
     */
    private  fun setClearIconVisible(visible: Boolean) {
        val right = (if (visible)
            clearDrawable
        else
            null)
        setCompoundDrawables(compoundDrawables[0],
                compoundDrawables[1], right, compoundDrawables[3])
    }


    /**
     * 当输入框里面的内容发生变化的时候回调的方法
     */
    override fun onTextChanged(s: CharSequence, start: Int, count: Int,
                               after: Int) {
        if (this.focused) {
            this.setClearIconVisible(s.length > 0)
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                   after: Int) {

    }

    override fun afterTextChanged(s: Editable) {

    }

    override fun onTouchEvent(event: android.view.MotionEvent): Boolean {
        when (event.getAction()) {
            android.view.MotionEvent.ACTION_UP -> handleClearTouch(
                event
            )
            android.view.MotionEvent.ACTION_DOWN -> handleClearTouch(
                event
            )
        }
        // The event still reaches the superclass, so cursor placement and focus keep working after
        // a clear.
        return super.onTouchEvent(event)
    }


}

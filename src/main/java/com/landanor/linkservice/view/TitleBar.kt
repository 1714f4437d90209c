/*
 * A compound title bar that inflates layout_title_bar into itself, with a back button, a title, a
 * close text, and a menu slot made of a clickable FrameLayout around a TextView. The init block
 * wires the back button and then applies the white style. Any later style() call replaces the
 * colours set before it, including a custom menu text colour. Close and menu handlers are attached
 * through throttleClicks() subscriptions, while the back button keeps one plain listener that
 * reads an optional callback field.
 */
package com.landanor.linkservice.view

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.support.annotation.ColorInt
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.landanor.linkservice.R
import com.landanor.linkservice.utils.throttleClicks

class TitleBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val backButton: ImageView
    private val titleView: TextView
    private val closeView: TextView
    private val menuLayout: FrameLayout
    private val menuView: TextView

    /**
     * Stays null until setOnBackClickListener is called; while null, a tap only triggers the
     * Activity back press.
     */
    private var backClickListener: ((View) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_title_bar, this, true)
        backButton = findViewById(R.id.iv_title_bar_back)
        titleView = findViewById(R.id.tv_title_bar_title)
        closeView = findViewById(R.id.tv_title_bar_close)
        menuLayout = findViewById(R.id.fl_title_bar_menu)
        menuView = findViewById(R.id.tv_title_bar_menu)
        // The stored callback runs first, then onBackPressed() runs whenever the context is an
        // Activity, so the callback cannot stop that back press.
        backButton.setOnClickListener {
            backClickListener?.invoke(it)
            if (context is Activity) context.onBackPressed()
        }
        // Runs after the views are found, so every title bar starts white until style() is called
        // again.
        style(STYLE.WHITE)
    }

    fun setTitle(@StringRes title: Int) {
        titleView.setText(title)
    }

    fun setTitle(title: CharSequence) {
        titleView.text = title
    }

    fun setCloseText(@StringRes close: Int, listener: ((View) -> Unit)) {
        closeView.setText(close)
        closeView.throttleClicks().subscribe { listener.invoke(closeView) }
    }

    fun setCloseText(close: CharSequence, listener: ((View) -> Unit)) {
        closeView.text = close
        closeView.throttleClicks().subscribe { listener.invoke(closeView) }
    }

    fun setMenuWithText(@StringRes menu: Int, listener: ((View) -> Unit)) {
        menuView.setText(menu)
        // Clicks are observed on the surrounding menuLayout rather than the TextView, so the
        // listener receives menuLayout.
        menuLayout.throttleClicks().subscribe { listener.invoke(menuLayout) }
    }

    fun setMenuWithText(menu: CharSequence, listener: ((View) -> Unit)) {
        menuView.text = menu
        menuLayout.throttleClicks().subscribe { listener.invoke(menuLayout) }
    }

    fun setMenuWithIcon(@DrawableRes icon: Int, listener: ((View) -> Unit)) {
        // The icon becomes the TextView's background, so any menu text set earlier is still drawn
        // over it.
        menuView.setBackgroundResource(icon)
        menuLayout.throttleClicks().subscribe { listener.invoke(menuLayout) }
    }

    fun setMenuWithIcon(icon: Drawable, listener: ((View) -> Unit)) {
        menuView.background = icon
        menuLayout.throttleClicks().subscribe { listener.invoke(menuLayout) }
    }


    /**
     * style() overwrites this colour, so call this after any style change.
     */
    fun setMenuTextColor(@ColorInt color: Int) {
        menuView.setTextColor(color)
    }

    fun setOnBackClickListener(listener: ((View) -> Unit)) {
        backClickListener = listener
    }

    /**
     * Each branch sets the back icon and the title and menu text colours, then yields the colour
     * resource for the whole bar's background; the close text colour is never touched.
     */
    fun style(style: STYLE) {
        val backgroundId = when (style) {
            TitleBar.STYLE.BLUE -> {
                backButton.setImageResource(R.drawable.return_white)
                titleView.setTextColor(Color.WHITE)
                menuView.setTextColor(Color.WHITE)
                R.color.colorPrimary
            }
            TitleBar.STYLE.WHITE -> {
                backButton.setImageResource(R.drawable.back)
                titleView.setTextColor(ContextCompat.getColor(context, R.color.text_black))
                menuView.setTextColor(ContextCompat.getColor(context, R.color.text_black))
                R.color.white
            }
        }
        setBackgroundResource(backgroundId)
    }

    enum class STYLE {
        BLUE,
        WHITE
    }
}

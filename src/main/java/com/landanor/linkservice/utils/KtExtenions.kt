/*
 * Kotlin extensions for list and click setup. Two attach a thin vertical divider, one straight to
 * a RecyclerView and one to a SmartListFragment through setDecoration. A third gives a
 * SmartListFragment a thicker divider, and throttleClicks turns taps on a view into a rate-limited
 * RxJava stream.
 */
package com.landanor.linkservice.utils

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import android.view.View
import com.jakewharton.rxbinding2.view.clicks
import com.landanor.linkservice.R
import com.landanor.linkservice.ui.base.SmartListFragment
import com.landanor.linkservice.view.RecyclerViewDivider
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

fun RecyclerView.addDefaultDecoration(context: Context?) {
    // A null context, as from a detached fragment, makes the call do nothing instead of failing.
    context?.let {
        val decoration = DividerItemDecoration(it, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(it, R.drawable.item_divider_1)
        decoration.setDrawable(drawable!!)
        this.addItemDecoration(decoration)
    }
}

fun <T> SmartListFragment<T>.addDefaultDecoration(context: Context?) {
    context?.let {
        val decoration = DividerItemDecoration(it, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(it, R.drawable.item_divider_1)
        decoration.setDrawable(drawable!!)
        setDecoration(decoration)
    }
}

fun <T> SmartListFragment<T>.addLargeDecoration(context: Context?) {
    context?.let {
        this.setDecoration(RecyclerViewDivider(it, R.drawable.item_divider_10))
    }
}

fun View.throttleClicks(durationInMillis: Long = 500L): Observable<Unit> {
    return this.clicks()
        .throttleFirst(durationInMillis, TimeUnit.MILLISECONDS)
}

/**
 * The fragment's view, for callers that run only while it exists; throws otherwise.
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

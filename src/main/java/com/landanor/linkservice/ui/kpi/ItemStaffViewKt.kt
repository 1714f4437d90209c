/*
 * Renders a label, a line break and a score in a TextView, coloring and resizing only the break
 * and score part. The Int overload turns the score into text; otherwise the two functions are
 * identical.
 */
@file:JvmName("ItemStaffViewKt")

package com.landanor.linkservice.ui.kpi

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import org.jetbrains.anko.sp

fun TextView.setScoreSpanText(text: String, score: Int, textColor: Int, textSize: Float = 12f) {
    val span = SpannableStringBuilder()
            .append(text)
            .append("\n")
            .append(score.toString())
    val colorSpan = ForegroundColorSpan(textColor)
    // textSize is in sp and is converted to pixels by anko's sp. The default is 12.
    val sizeSpan = AbsoluteSizeSpan(context.sp(textSize))
    // The spans start at the newline, so the label keeps the TextView's own style. For label "自评"
    // and score 85 the text is "自评\n85", and the spans cover indices 2 to 5.
    val start = text.length
    span.setSpan(colorSpan, start, span.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    span.setSpan(sizeSpan, start, span.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    setText(span)
}
fun TextView.setScoreSpanText(text: String, score: String, textColor: Int, textSize: Float = 12f) {
    val span = SpannableStringBuilder()
            .append(text)
            .append("\n")
            .append(score)
    val colorSpan = ForegroundColorSpan(textColor)
    val sizeSpan = AbsoluteSizeSpan(context.sp(textSize))
    val start = text.length
    span.setSpan(colorSpan, start, span.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    span.setSpan(sizeSpan, start, span.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    setText(span)
}

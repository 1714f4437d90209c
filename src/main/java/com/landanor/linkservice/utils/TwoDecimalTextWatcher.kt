/*
 * Limits edited text to at most two digits after the first dot, cutting extra digits and showing a
 * toast.
 */
package com.landanor.linkservice.utils

import android.content.Context
import android.text.Editable
import android.text.TextWatcher

class TwoDecimalTextWatcher : TextWatcher {
    private val context: Context
    private var isProcessing = true

    constructor(context: Context) {
        this.context = context
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        if (s.toString().isNotEmpty()) {
            if (isProcessing) {
                var temp = s.toString()
                val posDot: Int
                posDot = temp.indexOf(".")
                // clear and append trigger afterTextChanged again; setting the flag to false makes
                // those nested calls skip, and setting it to true afterwards arms it again.
                isProcessing = false
                s.clear()
                // posDot > 0 skips text with no dot or a leading dot; for example, 3.14159 has
                // posDot 1 and five decimals, so it becomes 3.14.
                if (posDot > 0) {
                    if (temp.length - posDot - 1 > 2) {
                        ToastUtils.showShort(context, "最多输入两位小数")
                        temp = temp.substring(0, posDot + 3)
                    }
                }
                s.append(temp)
                isProcessing = true
            }

        }
    }
}

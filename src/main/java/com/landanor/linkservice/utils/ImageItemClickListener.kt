/*
 * Grid item listener that opens the image previewer at the tapped position within the stored URL
 * list, passing a default picture drawable along.
 */
package com.landanor.linkservice.utils

import android.content.Context
import android.view.View
import android.widget.AdapterView
import com.landanor.common.imagepreviewer.ImagePreviewActivity
import com.landanor.linkservice.R

internal class ImageItemClickListener(private val context: Context, private val list: ArrayList<String>) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The tapped position is used directly as an index into list, so list must follow the
        // grid's item order, as imageGridView arranges.
        ImagePreviewActivity.start(context, list, position, R.drawable.default_picture)
    }
}

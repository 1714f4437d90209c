// A stand-in for the gallery picker (donkingliang ImageSelector), written for this project: the images of the shared Pictures folder in a checklist.
package com.donkingliang.imageselector

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.io.File

/**
 * Lists the *.jpg, *.jpeg and *.png files under Pictures, newest first; up to the Int extra
 * "max_select_count" of them (0: any number) can be checked. Confirming returns their paths as
 * the ArrayList<String> extra "select_result" with RESULT_OK.
 */
class ImageSelectorActivity : Activity() {
    private lateinit var list: ListView
    private lateinit var confirm: Button
    private var maxCount = 0
    private var images: List<File> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "选择图片"
        maxCount = intent.getIntExtra("max_select_count", 0)
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // Only files under Pictures with these three extensions are found, whereas the library
        // reads every image the MediaStore indexes, in any folder and in types such as GIF.
        images = dir.walk().filter { it.isFile && it.extension.lowercase() in EXTENSIONS }
                .sortedByDescending { it.lastModified() }.toList()

        list = ListView(this).apply {
            choiceMode = ListView.CHOICE_MODE_MULTIPLE
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_multiple_choice,
                    images.map { it.relativeTo(dir).path })
            setOnItemClickListener { _, _, position, _ ->
                if (maxCount > 0 && checkedItemCount > maxCount) {
                    setItemChecked(position, false)
                    Toast.makeText(context, "最多选择${maxCount}张图片", Toast.LENGTH_SHORT).show()
                }
                updateConfirm()
            }
        }
        val empty = TextView(this).apply {
            text = "没有图片"
            gravity = Gravity.CENTER
        }
        confirm = Button(this).apply { setOnClickListener { confirmSelection() } }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(list, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(empty, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(confirm, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        })
        list.emptyView = empty
        updateConfirm()
    }

    private fun updateConfirm() {
        val n = list.checkedItemCount
        confirm.text = if (maxCount > 0) "确定($n/$maxCount)" else "确定($n)"
        confirm.isEnabled = n > 0
    }

    private fun confirmSelection() {
        val checked = list.checkedItemPositions
        val paths = images.filterIndexed { i, _ -> checked[i] }.mapTo(ArrayList()) { it.path }
        setResult(RESULT_OK, Intent().putStringArrayListExtra("select_result", paths))
        finish()
    }

    private companion object {
        val EXTENSIONS = setOf("jpg", "jpeg", "png")
    }
}

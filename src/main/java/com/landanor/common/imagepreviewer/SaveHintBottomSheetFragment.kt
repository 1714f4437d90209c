/*
 * Shows a bottom sheet that saves a bitmap it was handed as a JPEG in the shared Pictures
 * directory. Tapping Save checks the write-storage permission. If the permission is missing, it
 * asks for it with request code 1001, and onRequestPermissionsResult carries on with the save once
 * it is granted. saveImage writes the file, asks the media scanner to index it and shows a toast.
 * It then closes the sheet whether or not the save worked.
 */
package com.landanor.common.imagepreviewer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import kotlinx.android.synthetic.main.imagepreviewer_fragment_save_hint.*
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import com.landanor.linkservice.R

class SaveHintBottomSheetFragment : BottomSheetDialogFragment() {
    companion object {
        private val className = SaveHintBottomSheetFragment::class.java.name
        /**
         * Returns the fully qualified class name, for use as the tag when showing the sheet.
         */
        fun getTAG() = className

        /**
         * The bitmap is held only in a field, not in the arguments Bundle, so a large image never
         * goes into saved state; it is not restored with the fragment after recreation.
         */
        fun newInstance(imageFile: Bitmap): SaveHintBottomSheetFragment {
            val args = Bundle()

            val fragment = SaveHintBottomSheetFragment()
            fragment.arguments = args
            fragment.image = imageFile
            return fragment
        }
    }

    /**
     * Set only by newInstance. While it is null, neither the Save click nor a granted permission
     * does anything.
     */
    private var image: Bitmap? = null

    private fun saveImage(image: Bitmap) {
        var fos: FileOutputStream? = null        //创建一个文件输出流
        try {
            // createTempFile adds random digits after the millisecond prefix, so two saves in the
            // same millisecond still get different names.
            val ext = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            //创建一个图片文件
            val file = File.createTempFile(System.currentTimeMillis().toString(), ".jpg", ext)
            fos = FileOutputStream(file)

            image.compress(Bitmap.CompressFormat.JPEG, 100, fos)//压缩，压缩格式为JPEG，压缩品质为100，输出目标为文件输出流
            // Flushes before the scan broadcast so the scanner finds the full JPEG on disk.
            fos.flush()

            // Asks the media scanner to index the new file so gallery apps can list it.
            context?.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))

            Toast.makeText(context, "文件已保存", Toast.LENGTH_SHORT).show()
        } catch (e: FileNotFoundException) {
            // Reached when the output file can't be opened for writing. It is caught before the
            // general Exception, which would otherwise catch it too.
            Toast.makeText(context, "文件未发现", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, "保存出错了", Toast.LENGTH_SHORT).show()
        } finally {
            // Any error from closing is ignored, and dismiss runs after success and after every
            // failure.
            try {
                if (fos != null)
                fos.close()
            } catch (e: IOException) {
            }
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.imagepreviewer_fragment_save_hint, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // 1001 matches the code sent from the Save click. Only the first result is checked because
        // only one permission is requested.
        if (requestCode == 1001 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // If no bitmap is held, nothing is saved and the sheet stays open.
            image?.let {
                saveImage(it)
            }
        } else {
            // Reached on a denial, an empty result or any other request code, and it closes the
            // sheet.
            Toast.makeText(context, "保存出错了", Toast.LENGTH_SHORT).show()
            dismiss()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tv_save.setOnClickListener {
            // The permission is checked on every click, so a permission granted earlier skips the
            // request.
            if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // Requesting through the fragment sends the answer to this fragment's
                // onRequestPermissionsResult.
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1001)
              return@setOnClickListener
            }
            image?.let {
               saveImage(it)
            }
        }

        // Closes the sheet without saving.
        tv_cancel.setOnClickListener {
            dismiss()
        }
    }
}

/*
 * Bottom sheet offering camera capture, gallery selection through ImageSelectorActivity, or
 * cancel, and passing the chosen file paths to a callback. Builder puts the count and enable flags
 * into arguments through newInstance, then sets the listener directly on the instance. Camera
 * capture builds a file path in the public Pictures directory and sends its URI with request 1001.
 * Gallery selection uses request 1002 and reads "select_result". Every activity result dismisses
 * the sheet.
 */
package com.landanor.common.imagepreviewer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.FileProvider
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.donkingliang.imageselector.ImageSelectorActivity
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import com.landanor.linkservice.utils.requireView
import com.landanor.linkservice.R

class ImageSelector : BottomSheetDialogFragment() {
    /**
     * Sent to ImageSelectorActivity as "max_select_count"; 0 unless the builder set it.
     */
    private var maxSelectCount = 0
    private var onSelectPhotosListener: ((photos: List<String>) -> Unit)? = null
    private var takePhotoEnabled = true
    private var takeGalleryEnabled = true
    /**
     * Second resolution: two captures in the same second map to the same file name.
     */
    private val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())


    /**
     * Returns null when createImageFile throws IOException. From API 24 the authority packageName
     * + ".fileprovider" must match a FileProvider declared for the app, or getUriForFile throws
     * IllegalArgumentException.
     */
    private fun getImageUri(context: Context): Uri? {
        var photoFile: File? = null
        try {
            photoFile = createImageFile()
        } catch (ex: IOException) {
        }
        if (photoFile != null) {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) FileProvider.getUriForFile(context, context.packageName + ".fileprovider", photoFile) else Uri.fromFile(photoFile)
        }
        return null
    }

    /**
     * Set by createImageFile before the camera starts and read back for request 1001; it is not
     * kept in saved state.
     */
    private var currentPhotoPath: String = ""

    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = dateFormat.format(Date())
        val imageFileName = "JPEG_$timeStamp"
        // Only names the file; the camera app writes it through EXTRA_OUTPUT.
        val image = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "$imageFileName.jpg")

        currentPhotoPath = image.absolutePath
        return image
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed result skips the callback but still reaches dismiss.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1001 -> {
                    // Reports the file path, not the content URI given to the camera.
                    onSelectPhotosListener?.invoke(listOf(currentPhotoPath))
                }
                1002 -> {
                    data?.let {
                        // A missing "select_result" extra means no callback.
                        it.getStringArrayListExtra("select_result")?.let {
                            onSelectPhotosListener?.invoke(it)
                        }
                    }
                }
            }
        }
        dismiss()
    }

    /**
     * enableTakePhoto and enableTakeGallery return Unit, so they cannot be chained like the other
     * setters.
     */
    class Builder {

        private var maxSelectCount: Int = 0
        private var takePhotoEnabled = true
        private var takeGalleryEnabled = true
        private var onSelectPhotosListener: ((photos: List<String>) -> Unit)? = null

        fun maxSelectCount(maxSelectCount: Int): Builder {
            this.maxSelectCount = maxSelectCount
            return this
        }

        fun enableTakePhoto(enable: Boolean) {
            takePhotoEnabled = enable
        }

        fun enableTakeGallery(enable: Boolean) {
            takeGalleryEnabled = enable
        }

        fun setOnSelectPhotosListener(listener: (photos: List<String>) -> Unit): Builder {
            onSelectPhotosListener = listener
            return this
        }

        /**
         * The listener is not part of the arguments; only this built instance carries it.
         */
        fun build(): ImageSelector {
            val selector = ImageSelector.newInstance(maxSelectCount, takePhotoEnabled, takeGalleryEnabled)
            selector.onSelectPhotosListener = onSelectPhotosListener
            return selector
        }

        fun show(fm: FragmentManager) {
            build().show(fm, ImageSelector::class.java.name)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, the field defaults 0, true and true remain.
        if (arguments != null) {
            maxSelectCount = arguments!!.getInt("maxSelectCount")
            takePhotoEnabled = arguments!!.getBoolean("PARAM_ENABLE_TAKE_PHOTO")
            takeGalleryEnabled = arguments!!.getBoolean("PARAM_ENABLE_TAKE_GALLERY")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.imagepreviewer_fragment_image_selector, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // GONE removes a disabled option from the sheet's layout entirely.
        requireView().findViewById<TextView>(R.id.tv_take).visibility = if (takePhotoEnabled) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.tv_choose).visibility = if (takeGalleryEnabled) View.VISIBLE else View.GONE

        requireView().findViewById<TextView>(R.id.tv_take).setOnClickListener {
            val context = context!!
            val photoURI = getImageUri(context)
            // When no URI could be made, the tap does nothing.
            if (photoURI != null) {
                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult.
                startActivityForResult(takePictureIntent, 1001)
            }
        }
        requireView().findViewById<TextView>(R.id.tv_choose).setOnClickListener {
            val intent = Intent(activity, ImageSelectorActivity::class.java);
            // 最大可选择图片数量
            intent.putExtra("max_select_count", maxSelectCount);
            // 开始图片选择页
            startActivityForResult(intent, 1002);
        }
        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }
    }

    companion object {
        /**
         * The keys must match those read in onCreate.
         */
        private fun newInstance(maxSelectCount: Int, takePhotoEnabled: Boolean, takeGalleryEnabled: Boolean): ImageSelector {
            val f = ImageSelector()
            val args = Bundle()
            args.putInt("maxSelectCount", maxSelectCount)
            args.putBoolean("PARAM_ENABLE_TAKE_PHOTO", takePhotoEnabled)
            args.putBoolean("PARAM_ENABLE_TAKE_GALLERY", takeGalleryEnabled)
            f.arguments = args
            return f
        }
    }

}

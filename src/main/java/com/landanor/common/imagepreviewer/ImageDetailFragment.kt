/*
 * Shows one image from a URL in a zoomable PhotoView, loaded with Glide. onCreate reads the URL
 * and a fallback drawable from the arguments that newInstance writes. onActivityCreated starts the
 * load once the view exists and shows a progress bar until Glide reports success or failure. A
 * successful bitmap-backed result is kept in a field for the long-press save sheet. A single tap
 * is routed to the host activity's back handling.
 */
package com.landanor.common.imagepreviewer

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import uk.co.senab.photoview.PhotoView
import uk.co.senab.photoview.PhotoViewAttacher
import com.landanor.linkservice.utils.requireView
import com.landanor.linkservice.R

class ImageDetailFragment : Fragment() {

    /**
     * Null when there are no arguments or no "url" key; then no load starts and the PhotoView
     * keeps whatever the layout gives it.
     */
    private var imageUrl: String? = null
    /**
     * Used as both Glide placeholder and error image; 0 when the argument is absent.
     */
    private var defaultImageRes: Int = 0
    /**
     * Set only from a BitmapDrawable result and never cleared, so it stays null for other drawable
     * types.
     */
    private var bitmap: Bitmap? = null


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs after onCreateView, so requireView() already has the inflated layout to find the
        // progress bar and target in.
        if (imageUrl != null) {
            val progressBar = requireView().findViewById<ProgressBar>(R.id.loading)
            progressBar.visibility = View.VISIBLE

            Glide.with(this)
                    .load(imageUrl)
                    .apply(RequestOptions
                            .placeholderOf(defaultImageRes)
                            .error(defaultImageRes)
                    )
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                            // Returning false lets Glide go on with its own handling, so the error
                            // drawable is still put into the PhotoView.
                            return false
                        }

                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.GONE

                            // Other Drawable types are shown but not kept, so long press offers
                            // nothing for them.
                            if (resource is BitmapDrawable) {
                                bitmap = (resource as BitmapDrawable).bitmap
                            }
                            // False lets Glide set the resource into the PhotoView target itself.
                            return false
                        }

                    })
                    .into(requireView().findViewById<PhotoView>(R.id.image))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            imageUrl = arguments!!.getString("url")
            defaultImageRes = arguments!!.getInt("defaultImg")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.imagepreviewer_fragment_image_detail, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A tap behaves like Back for whatever activity hosts this fragment.
        requireView().findViewById<PhotoView>(R.id.image).setOnViewTapListener(object : PhotoViewAttacher.OnViewTapListener {

            override fun onViewTap(view: View?, x: Float, y: Float) {
                activity?.onBackPressed()
            }
        })
        requireView().findViewById<PhotoView>(R.id.image).setOnLongClickListener(object : View.OnLongClickListener {
            // Returns true even when no bitmap is kept yet, so the long press is always consumed.
            override fun onLongClick(v: View?): Boolean {
                bitmap?.let {
                    SaveHintBottomSheetFragment.newInstance(it).show(childFragmentManager, SaveHintBottomSheetFragment.getTAG())
                }
                return true
            }

        })
    }

    companion object {

        /**
         * The keys "url" and "defaultImg" must match the ones read in onCreate.
         */
        fun newInstance(imageUrl: String, @DrawableRes defImage: Int): ImageDetailFragment {
            val f = ImageDetailFragment()

            val args = Bundle()
            args.putString("url", imageUrl)
            args.putInt("defaultImg", defImage)
            f.arguments = args

            return f
        }
    }
}

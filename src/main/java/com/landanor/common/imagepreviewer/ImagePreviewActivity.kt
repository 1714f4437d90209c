/*
 * Full-screen pager of images with one ImageDetailFragment per URL, opened through start, which
 * packs the URLs, start index and placeholder into the intent. onCreate builds the adapter and
 * sets an "n/total" indicator that is rewritten on each page selection. It moves to the saved page
 * when there is one, otherwise to the intent's index. onSaveInstanceState stores the current page
 * for that restore.
 */
package com.landanor.common.imagepreviewer

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView
import com.landanor.linkservice.R

class ImagePreviewActivity : AppCompatActivity() {

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.imagepreviewer_image_detail_pager)

        val pagerPosition = intent.getIntExtra(EXTRA_IMAGE_INDEX, 0)
        // A missing list becomes empty, giving zero pages, and the indicator then reads "1/0".
        val urls = intent.getStringArrayListExtra(EXTRA_IMAGE_URLS).orEmpty()
        val defaultImageRes = intent.getIntExtra(EXTRA_DEFAULT_IMAGE_URLS, 0)

        val pager = findViewById<HackyViewPager>(R.id.pager)
        pager.adapter = ImageUrlPagerAdapter(supportFragmentManager, urls, defaultImageRes)

        // With exactly one image the indicator is hidden, though it still gets its text below.
        if (pager.adapter!!.count == 1) {
            val indicator = findViewById<TextView>(R.id.indicator)
            indicator.visibility = View.INVISIBLE
        }

        // Assumes the first page; moving to another page below fires onPageSelected, which
        // rewrites it.
        findViewById<TextView>(R.id.indicator).text = "1/" + pager.adapter!!.count

        // Update image counter
        findViewById<HackyViewPager>(R.id.pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Position is 0-based, so position 2 of 5 pages shows "3/5".
                findViewById<TextView>(R.id.indicator).text = "" + (position + 1) + '/'.toString() + findViewById<HackyViewPager>(R.id.pager).adapter!!.count
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        // The saved page takes priority over the intent index, so recreation keeps the page the
        // user was on.
        val position = savedInstanceState?.getInt(STATE_POSITION) ?: pagerPosition
        findViewById<HackyViewPager>(R.id.pager).currentItem = position
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val pager = findViewById<HackyViewPager>(R.id.pager)
        outState.putInt(STATE_POSITION, pager.currentItem)
    }

    /**
     * FragmentStatePagerAdapter may destroy off-screen fragments and keep only their saved state,
     * so getItem can be called again for the same position.
     */
    private inner class ImageUrlPagerAdapter(
            fm: FragmentManager,
            private val imageUrls: List<String>,
            private val defaultImage: Int
    ) : FragmentStatePagerAdapter(fm) {

        override fun getCount(): Int {
            return imageUrls.size
        }

        override fun getItem(position: Int): Fragment {
            val url = imageUrls[position]
            return ImageDetailFragment.newInstance(url, defaultImage)
        }
    }

    companion object {

        private val EXTRA_IMAGE_INDEX = "image_index"
        private val EXTRA_IMAGE_URLS = "image_urls"
        private val EXTRA_DEFAULT_IMAGE_URLS = "EXTRA_DEFAULT_IMAGE_URLS"

        private val STATE_POSITION = "STATE_POSITION"

        /**
         * The extra keys are private, so start is the only way to build this intent from outside.
         */
        fun start(context: Context, imageUrls: ArrayList<String>, index: Int, @DrawableRes placeholder: Int) {
            val intent = Intent(context, ImagePreviewActivity::class.java)
            intent.putExtra(EXTRA_IMAGE_INDEX, index)
            intent.putStringArrayListExtra(EXTRA_IMAGE_URLS, imageUrls)
            intent.putExtra(EXTRA_DEFAULT_IMAGE_URLS, placeholder)
            context.startActivity(intent)
        }
    }
}

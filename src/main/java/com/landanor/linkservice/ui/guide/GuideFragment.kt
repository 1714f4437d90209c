/*
 * Renders one guide page and animates it. newInstance stores four drawable ids in arguments, and
 * init applies them once the view exists. onPause hides the five image views. After each resume
 * they reappear, play an entrance animation and then hand off to a float animation that repeats
 * without end. A tap anywhere on the page is forwarded to the OnClickListener given to
 * setOnClickListener, if there is one.
 */
package com.landanor.linkservice.ui.guide

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.landanor.linkservice.R
import com.landanor.linkservice.app.MyApplication
import com.landanor.linkservice.ui.base.KtBaseFragment
import kotlinx.android.synthetic.main.fragment_guide.*

class GuideFragment : KtBaseFragment() {

    private var rootBackgroundRes: Int = 0
    private var centerImageRes: Int = 0
    private var centerLeftImageRes: Int = 0
    private var centerRightImageRes: Int = 0

    private var mFloatAnimation: Animation? = null
    private var mReplayListener: ReplayAnimationListener? = null
    private var mShowRunnable: Runnable? = null

    private var mOnClickListener: OnClickListener? = null

    // This touches the synthetic view properties, so it must run after inflation; onViewCreated
    // calls it. The getInt defaults apply only when a key is missing from a non-null bundle. With
    // no arguments at all, the fields keep 0. The images start hidden so that onResume can reveal
    // them.
    fun init() {
        arguments?.let {
            rootBackgroundRes = it.getInt(KEY_ROOT, R.drawable.bg_first)
            centerImageRes = it.getInt(KEY_CENTER, R.drawable.guide_company)
            centerLeftImageRes = it.getInt(KEY_CENTER_LEFT, R.drawable.guide_call)
            centerRightImageRes = it.getInt(KEY_CENTER_RIGHT, R.drawable.guide_team)
        }
        fl_root.setBackgroundResource(rootBackgroundRes)
        iv_center.setImageResource(centerImageRes)
        iv_center_left.setImageResource(centerLeftImageRes)
        iv_center_right.setImageResource(centerRightImageRes)

        iv_center.visibility = View.GONE
        iv_center_left.visibility = View.GONE
        iv_center_right.visibility = View.GONE
        iv_top_left.visibility = View.GONE
        iv_top_right.visibility = View.GONE

        // The listener is read at tap time, so one set after the view exists still takes effect.
        // With none set, the tap is ignored.
        fl_root.setOnClickListener { mOnClickListener?.onClick() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_guide, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        mShowRunnable?.let { MyApplication.handler?.removeCallbacks(it) }
        // Hiding the views on pause means the next resume again reveals them and replays the
        // entrance from hidden views.
        iv_center.visibility = View.GONE
        iv_center_left.visibility = View.GONE
        iv_center_right.visibility = View.GONE
        iv_top_left.visibility = View.GONE
        iv_top_right.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()

        // The views are revealed and animated 100 ms after resume. If MyApplication.handler is
        // null, nothing is posted and the images stay hidden.
        val showRunnable = Runnable {
            iv_center.visibility = View.VISIBLE
            iv_center_left.visibility = View.VISIBLE
            iv_center_right.visibility = View.VISIBLE
            iv_top_left.visibility = View.VISIBLE
            iv_top_right.visibility = View.VISIBLE

            //中间动画
            val centerAnim = AnimationUtils.loadAnimation(activity, R.anim.anim_guide_center)
            //左边动画
            val leftAnim = AnimationUtils.loadAnimation(activity, R.anim.anim_guide_top_left)
            //右边动画
            val rightAnim = AnimationUtils.loadAnimation(activity, R.anim.anim_guide_top_right)

            //悬浮动画
            mFloatAnimation = AnimationUtils.loadAnimation(activity, R.anim.anim_guide_float)

            //动画监听
            mReplayListener = ReplayAnimationListener()
            // The animations chain in this order. Each entrance animation ends in
            // FloatAnimationListener, which starts the float animation on all five views. The
            // float animation ends in ReplayAnimationListener, which restarts it, so the floating
            // continues until the views are animated again.
            mFloatAnimation?.setAnimationListener(mReplayListener)
            val floatAnimListener = FloatAnimationListener()
            centerAnim.setAnimationListener(floatAnimListener)
            leftAnim.setAnimationListener(floatAnimListener)
            rightAnim.setAnimationListener(floatAnimListener)

            iv_top_left.startAnimation(leftAnim)
            iv_top_right.startAnimation(rightAnim)

            // The three center views share one Animation instance, so they move in step and share
            // a single end callback.
            iv_center.startAnimation(centerAnim)
            iv_center_left.startAnimation(centerAnim)
            iv_center_right.startAnimation(centerAnim)
        }
        mShowRunnable = showRunnable
        MyApplication.handler?.postDelayed(showRunnable, 100)
    }

    fun setOnClickListener(onClickListener: OnClickListener) {
        mOnClickListener = onClickListener
    }

    interface OnClickListener {
        fun onClick()
    }

    private inner class ReplayAnimationListener : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
        }

        override fun onAnimationRepeat(animation: Animation) {
        }

        /**
         * Resetting and restarting the same instance makes the float loop, and the listener is
         * attached again on each pass.
         */
        override fun onAnimationEnd(animation: Animation) {
            animation.reset()
            animation.setAnimationListener(mReplayListener)
            animation.start()
        }
    }

    private inner class FloatAnimationListener : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation) {

        }

        /**
         * Each entrance animation that ends triggers this, and it restarts the shared float
         * animation on all five views.
         */
        override fun onAnimationEnd(animation: Animation) {
            animation.reset()
            iv_top_left.startAnimation(mFloatAnimation)
            iv_top_right.startAnimation(mFloatAnimation)

            iv_center.startAnimation(mFloatAnimation)
            iv_center_left.startAnimation(mFloatAnimation)
            iv_center_right.startAnimation(mFloatAnimation)
            mFloatAnimation?.start()
        }

        override fun onAnimationStart(animation: Animation) {

        }
    }

    companion object {
        private const val KEY_ROOT = "root"
        private const val KEY_CENTER = "center"
        private const val KEY_CENTER_LEFT = "centerLeft"
        private const val KEY_CENTER_RIGHT = "centerRight"

        /**
         * The four drawable ids are stored in arguments, so they are restored with the fragment
         * and read back in init.
         */
        fun newInstance(root: Int, center: Int, centerLeft: Int, centerRight: Int): GuideFragment =
                GuideFragment().apply {
                    arguments = Bundle().apply {
                        putInt(KEY_ROOT, root)
                        putInt(KEY_CENTER, center)
                        putInt(KEY_CENTER_LEFT, centerLeft)
                        putInt(KEY_CENTER_RIGHT, centerRight)
                    }
                }
    }
}

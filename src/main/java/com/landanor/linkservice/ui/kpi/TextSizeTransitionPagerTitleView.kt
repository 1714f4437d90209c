/*
 * A pager title view that keeps the parent's colour transition and also swaps the text size, big
 * while its page is entered and normal while it is left.
 */
package com.landanor.linkservice.ui.kpi

import android.content.Context

import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

class TextSizeTransitionPagerTitleView(context: Context, private val normalSize: Float, private val bigSize: Float) : ColorTransitionPagerTitleView(context) {
    /**
     * The size jumps at once and does not scale with leavePercent or enterPercent.
     */
    override fun onLeave(index: Int, totalCount: Int, leavePercent: Float, leftToRight: Boolean) {
        super.onLeave(index, totalCount, leavePercent, leftToRight)
        textSize = normalSize
    }


    override fun onEnter(index: Int, totalCount: Int, enterPercent: Float, leftToRight: Boolean) {
        super.onEnter(index, totalCount, enterPercent, leftToRight)
        textSize = bigSize
    }
}

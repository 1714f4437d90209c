// A small replacement for MagicIndicator written for this project.
package net.lucode.hackware.magicindicator

import android.support.v4.view.ViewPager
import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData

/** Drives an indicator without a ViewPager: selecting an index moves the indicator there. */
class FragmentContainerHelper(private val magicIndicator: MagicIndicator) {

    fun handlePageSelected(selectedIndex: Int) {
        magicIndicator.onPageSelected(selectedIndex)
        magicIndicator.onPageScrolled(selectedIndex, 0f, 0)
        magicIndicator.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE)
    }

    companion object {
        /** The title's position, or one extrapolated past either end of the list. */
        @JvmStatic
        fun getImitativePositionData(positionDataList: List<PositionData>, index: Int): PositionData {
            if (index >= 0 && index < positionDataList.size) return positionDataList[index]
            val reference = if (index < 0) positionDataList.first() else positionDataList.last()
            val steps = if (index < 0) index else index - positionDataList.size + 1
            val shift = steps * (reference.mRight - reference.mLeft)
            return PositionData().apply {
                mLeft = reference.mLeft + shift
                mRight = reference.mRight + shift
                mTop = reference.mTop
                mBottom = reference.mBottom
                mContentLeft = reference.mContentLeft + shift
                mContentRight = reference.mContentRight + shift
            }
        }
    }
}

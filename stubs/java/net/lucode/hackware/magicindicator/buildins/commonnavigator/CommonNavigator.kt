// A small replacement for MagicIndicator written for this project.
package net.lucode.hackware.magicindicator.buildins.commonnavigator

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import net.lucode.hackware.magicindicator.abs.IPagerNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData

/**
 * A row of the adapter's title views with its indicator under them. In adjust mode the titles
 * share the width; otherwise the row scrolls and keeps the current title at scrollPivotX.
 */
class CommonNavigator @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null) :
        FrameLayout(context, attrs), IPagerNavigator {

    var isAdjustMode = false
    var scrollPivotX = 0.5f
    var adapter: CommonNavigatorAdapter? = null
        set(value) {
            field = value
            if (parent != null) rebuild()
        }

    private val titleContainer = LinearLayout(context)
    private val rowContainer = FrameLayout(context)
    private val scrollView = HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false }
    private var indicator: IPagerIndicator? = null
    private val positions = ArrayList<PositionData>()
    private var currentIndex = 0
    private var scrollState = ViewPager.SCROLL_STATE_IDLE
    private var lastScrollPosition = 0f

    override fun onAttachToMagicIndicator() = rebuild()

    override fun onDetachFromMagicIndicator() {}

    override fun notifyDataSetChanged() = rebuild()

    private fun rebuild() {
        removeAllViews()
        scrollView.removeAllViews()
        rowContainer.removeAllViews()
        titleContainer.removeAllViews()
        positions.clear()
        val adapter = adapter ?: return
        val count = adapter.getCount()
        for (i in 0 until count) {
            val title = adapter.getTitleView(context, i) as View
            val params = if (isAdjustMode) LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
            else LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
            titleContainer.addView(title, params)
        }
        indicator = adapter.getIndicator(context)
        (indicator as? View)?.let { rowContainer.addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
        rowContainer.addView(titleContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        if (isAdjustMode) {
            addView(rowContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        } else {
            scrollView.addView(rowContainer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
            addView(scrollView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        currentIndex = currentIndex.coerceAtMost(count - 1).coerceAtLeast(0)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (adapter == null) return
        positions.clear()
        for (i in 0 until titleContainer.childCount) {
            val title = titleContainer.getChildAt(i)
            val textWidth = (title as? TextView)?.let { it.paint.measureText(it.text.toString()).toInt() } ?: title.width
            positions.add(PositionData().apply {
                mLeft = title.left
                mTop = title.top
                mRight = title.right
                mBottom = title.bottom
                mContentLeft = title.left + (title.width - textWidth) / 2
                mContentRight = mContentLeft + textWidth
            })
        }
        indicator?.onPositionDataProvide(positions)
        // After each layout the current title and indicator are shown again, unless a scroll runs.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE && positions.isNotEmpty()) {
            onPageSelected(currentIndex)
            onPageScrolled(currentIndex, 0f, 0)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val count = titleContainer.childCount
        if (count > 0) {
            val leftToRight = position + positionOffset >= lastScrollPosition
            lastScrollPosition = position + positionOffset
            // Each scroll event calls onLeave with 1 on every title other than those at position
            // and position + 1, even titles already fully left, unlike the library's
            // CommonNavigator, which skips a title whose recorded leave percent is already 1.
            for (i in 0 until count) {
                val title = titleContainer.getChildAt(i) as IPagerTitleView
                when {
                    i == position && positionOffset == 0f -> title.onEnter(i, count, 1f, leftToRight)
                    i == position && leftToRight -> title.onLeave(i, count, positionOffset, true)
                    i == position -> title.onEnter(i, count, 1f - positionOffset, false)
                    i == position + 1 && positionOffset > 0f && leftToRight -> title.onEnter(i, count, positionOffset, true)
                    i == position + 1 && positionOffset > 0f -> title.onLeave(i, count, 1f - positionOffset, false)
                    else -> title.onLeave(i, count, 1f, leftToRight)
                }
            }
            if (!isAdjustMode && position >= 0 && position < positions.size) {
                val current = positions[position]
                val next = positions.getOrNull(position + 1) ?: current
                val center = (current.mLeft + current.mRight) / 2f +
                        ((next.mLeft + next.mRight) / 2f - (current.mLeft + current.mRight) / 2f) * positionOffset
                scrollView.scrollTo((center - width * scrollPivotX).toInt(), 0)
            }
        }
        indicator?.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageSelected(position: Int) {
        currentIndex = position
        val count = titleContainer.childCount
        // Every title but the selected one gets onDeselected on each call, even titles already
        // deselected, unlike the library's CommonNavigator, which skips titles it has already
        // deselected since they were last selected.
        for (i in 0 until count) {
            val title = titleContainer.getChildAt(i) as IPagerTitleView
            if (i == position) title.onSelected(i, count) else title.onDeselected(i, count)
        }
        indicator?.onPageSelected(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
        scrollState = state
        indicator?.onPageScrollStateChanged(state)
    }
}

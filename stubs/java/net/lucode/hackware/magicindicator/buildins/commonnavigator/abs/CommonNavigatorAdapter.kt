// A small replacement for MagicIndicator written for this project.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs

import android.content.Context

/** Makes the navigator's title views (each a View) and its indicator. */
abstract class CommonNavigatorAdapter {
    abstract fun getCount(): Int
    abstract fun getTitleView(context: Context, index: Int): IPagerTitleView
    abstract fun getIndicator(context: Context): IPagerIndicator?
}

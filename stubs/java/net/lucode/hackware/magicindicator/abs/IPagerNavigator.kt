// A small replacement for MagicIndicator written for this project.
package net.lucode.hackware.magicindicator.abs

/** What a MagicIndicator shows; it gets the pager's events. */
interface IPagerNavigator {
    fun onAttachToMagicIndicator()
    fun onDetachFromMagicIndicator()
    fun notifyDataSetChanged()
    fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)
    fun onPageSelected(position: Int)
    fun onPageScrollStateChanged(state: Int)
}

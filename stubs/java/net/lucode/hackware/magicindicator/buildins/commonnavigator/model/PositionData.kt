// A small replacement for MagicIndicator written for this project.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.model

/** A title's bounds in the navigator, and those of its text. */
class PositionData {
    @JvmField var mLeft = 0
    @JvmField var mTop = 0
    @JvmField var mRight = 0
    @JvmField var mBottom = 0
    @JvmField var mContentLeft = 0
    @JvmField var mContentRight = 0
}

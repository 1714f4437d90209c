/*
 * A SimplePagerTitleView with a one-argument setPadding that puts the same value on left and right
 * and zero on top and bottom.
 */
package com.landanor.linkservice.utils;

import android.content.Context;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

public class CustomPagerTitleView extends SimplePagerTitleView {
    public CustomPagerTitleView(Context context) {
        super(context);
    }

    /**
     * 设置tab之间的间距
     * @param padding 左右内边距
     */
    public void setPadding(int padding) {
        setPadding(padding, 0, padding, 0);
    }
}

/*
 * A ViewPager that asks TouchImageView children whether they can still scroll horizontally before
 * it changes page, and uses the default check for every other view.
 */
package com.valvidex.babyin.ui.view

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

class ExtendedViewPager : ViewPager {
    constructor(context: Context) : super(context) {

    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

    }

    // Zoomable images handle horizontal drags themselves before the pager pages
    override fun canScroll(v: View, checkV: Boolean, dx: Int, x: Int, y: Int): Boolean {
        if (v is TouchImageView) {
            // The sign of dx is flipped before the image is asked, and checkV and the touch
            // coordinates are not used for image views.
            return v.canScrollHorizontallyFroyo(-dx)
        } else {
            return super.canScroll(v, checkV, dx, x, y)
        }
    }
}

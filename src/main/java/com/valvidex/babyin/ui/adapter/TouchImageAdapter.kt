/*
 * Gives a ViewPager one new TouchImageView per page. getCount reports the list size, or 0 for a
 * null list. instantiateItem loads the photo into a fresh view, adds it to the container and
 * returns that same view as the page key, which isViewFromObject matches by identity and
 * destroyItem removes.
 */
package com.valvidex.babyin.ui.adapter

import android.app.Activity
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

import com.valvidex.babyin.data.Photo
import com.valvidex.babyin.ui.view.TouchImageView
import com.valvidex.babyin.util.ImageDisplayer
import com.valvidex.babyin.util.Utility

/**
 * One zoomable page per photo, a local file path or an http(s) URL.
 */
class TouchImageAdapter(val activity: Activity, val photos: ArrayList<Photo>?) : PagerAdapter() {

    override fun getCount(): Int {
        return photos?.size ?: 0
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): View {
        val image = TouchImageView(activity)
        // With a null list the count is 0, so the pager asks for no position and this !! is not
        // reached.
        val path = photos!![position].photoPath
        // The prefix matches both http and https urls; anything else is treated as a file path.
        if (path.startsWith("http")) {
            ImageDisplayer.displayImage(path, image)
        } else {
            // A camera photo is decoded at screen size rather than whole.
            ImageDisplayer.displayImage(path, Utility.getWidth(), Utility.getHeight(), image)
        }
        container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return image
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}

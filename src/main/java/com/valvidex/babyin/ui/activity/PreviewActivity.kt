/*
 * Shows a swipeable full-screen preview of photos passed in the launching intent, either as Photo
 * objects or as moment attachments turned into photos. onCreate reads the extras, builds a
 * TouchImageAdapter over the list, opens the pager at the requested index and keeps a
 * "current/total" title updated as pages change.
 */
package com.valvidex.babyin.ui.activity

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.valvidex.babyin.R
import com.valvidex.babyin.data.MomentAttachment
import com.valvidex.babyin.data.Photo
import com.valvidex.babyin.ui.adapter.TouchImageAdapter
import com.valvidex.babyin.ui.view.ExtendedViewPager
import kotterknife.bindView
import org.jetbrains.anko.sdk25.coroutines.onClick

@Suppress("UNCHECKED_CAST")
class PreviewActivity : BaseActivity() {

    /**
     * Set from the intent in onCreate; stays null only when both extras are missing, and then
     * onCreate finishes.
     */
    private var images: ArrayList<Photo>? = null
    private var attachments: ArrayList<MomentAttachment>? = null

    private var adapter: TouchImageAdapter? = null

    val viewPager by bindView<ExtendedViewPager>(R.id.viewPager)
    val checkbox by bindView<CheckBox>(R.id.checkbox)
    val complete by bindView<TextView>(R.id.btn_complete)

    companion object {
        const val PARAM_IMAGES = "PARAM_IMAGES"
        const val PARAM_INDEX = "PARAM_INDEX"
        const val PARAM_ATTACHMENTS = "PARAM_ATTACHMENTS"
        const val PARAM_ALL_PHOTOS = "PARAM_ALL_PHOTOS"

        /**
         * The photos paged where the intent asks for PARAM_ALL_PHOTOS: all of the phone's, from
         * PhotoSelectorActivity, too many for the intent's extras.
         */
        var allPhotos: ArrayList<Photo>? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)
        window.setBackgroundDrawableResource(R.color.transparent)

        // A passed photo list wins: attachments are converted only when no photo list came in.
        images = intent.getSerializableExtra(PARAM_IMAGES) as ArrayList<Photo>?
        if (intent.getBooleanExtra(PARAM_ALL_PHOTOS, false)) images = allPhotos
        attachments = intent.getSerializableExtra(PARAM_ATTACHMENTS) as ArrayList<MomentAttachment>?
        // Attachments only: build photos from their URLs and hide the complete button
        if (images == null && attachments != null) {
            images = ArrayList()
            for (attachment in attachments!!) {
                var p = Photo(attachment.image_url, 0)
                images?.add(p)
            }
            complete.visibility = View.GONE
        }

        // Zero-based page to open first; defaults to the first page.
        var currentPosition = intent.getIntExtra(PARAM_INDEX, 0)

        if (images != null) {
            adapter = TouchImageAdapter(this, images)
            viewPager.adapter = adapter
            viewPager.currentItem = currentPosition
            // The title is one-based, so index 2 of 5 photos shows "3/5".
            title.text = (currentPosition + 1).toString() + "/" + adapter?.count

            // The checkbox and complete button reflect only the starting photo, since
            // onPageSelected below updates just the title.
            checkbox.isChecked = images?.get(currentPosition)?.isSelected!!
            if (!images?.get(currentPosition)?.isSelected!!) {
                complete.visibility = View.GONE
            }
            // Shows the list size over a fixed 99, e.g. "5/99".
            complete.text = images?.size.toString() + "/99"
            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                override fun onPageSelected(position: Int) {
                    title.text = (position + 1).toString() + "/" + adapter?.count
                }

            })

            back.onClick {
                finish()
            }
        } else {
            // With nothing to preview, the activity closes.
            finish()
        }
    }

    /**
     * Adds nothing to the base behaviour.
     */
    override fun finish() {
        super.finish()
    }

}

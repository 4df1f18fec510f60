/*
 * Shows up to nine attachment thumbnails in a three-row grid, each requested at a third of the
 * screen width. When more than nine are given, a "+N" overlay covers the ninth tile. render loads
 * the images and, if preview is enabled, wires taps that post a PreviewEvent on the EventBus. It
 * then sets tile and row visibility from the attachment count. The bound views resolve only after
 * init has inflated the layout into this view.
 */
package com.valvidex.babyin.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.valvidex.babyin.R
import com.valvidex.babyin.data.MomentAttachment
import com.valvidex.babyin.event.PreviewEvent
import com.valvidex.babyin.util.ImageDisplayer
import com.valvidex.babyin.util.Utility

import kotterknife.bindView
import kotterknife.bindViews

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.sdk25.coroutines.onClick

class Photo9View : PhotosView {

    /**
     * render indexes this list by attachment position, so it relies on these nine tiles staying in
     * this order.
     */
    val images: List<SimpleDraweeView> by bindViews(R.id.image0, R.id.image1, R.id.image2,
            R.id.image3, R.id.image4, R.id.image5, R.id.image6, R.id.image7, R.id.image8)

    /**
     * Each row holds three tiles. Row 0 keeps its inflated visibility, and only rows 1 and 2 are
     * toggled by render.
     */
    val rows: List<LinearLayout> by bindViews(R.id.row0, R.id.row1, R.id.row2)

    /**
     * There is one overlay, tied to the ninth tile, rather than one per tile.
     */
    val mask: View by bindView(R.id.mask)
    val maskText: TextView by bindView(R.id.mask_text)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context) : super(context) {
        init()
    }

    /**
     * Every constructor calls this, so the bindViews lookups find their children inside the
     * inflated layout.
     */
    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.view_photos_9, this)
    }

    override fun render(mediaAttachments: ArrayList<MomentAttachment>, enablePreview: Boolean) {
        // For example, a width of 1080 asks for 360 by 360 images.
        val size = Utility.getWidth() / 3

        for (i in mediaAttachments.indices) {

            // Attachments after the ninth are not drawn; they only add to the "+N" count.
            if (i >= 9) continue
            if (mediaAttachments[i].image_url.startsWith("http://")) {
                ImageDisplayer.displayImage(mediaAttachments[i].image_url, size, size, images[i])
            } else {
                ImageDisplayer.displayImage("http://images.example/" + mediaAttachments[i].image_url, size, size, images[i])
            }

            hideMask()

            if (enablePreview) {
                // The last tile shows how many more photos there are instead of opening a preview
                if (i == 8 && mediaAttachments.size > 9) {
                    // For example, 12 attachments give "+3".
                    showMask(mediaAttachments.size - 9)
                } else {
                    images[i].onClick {
                        EventBus.getDefault().post(PreviewEvent(mediaAttachments[i]))
                    }
                }
            }
        }

        // Unused tiles are INVISIBLE rather than GONE, so a partly filled row keeps its cells at a
        // third of the width.
        for (i in images.indices) {
            if (i < mediaAttachments.size) {
                images[i].visibility = View.VISIBLE
            } else {
                images[i].visibility = View.INVISIBLE
            }
        }

        // For example, 5 attachments show rows 0 and 1, while 7 or more show all three rows.
        if (mediaAttachments.size <= 3) {
            rows[1].visibility = View.GONE
            rows[2].visibility = View.GONE
        } else if (mediaAttachments.size <= 6) {
            rows[1].visibility = View.VISIBLE
            rows[2].visibility = View.GONE
        } else {
            rows[1].visibility = View.VISIBLE
            rows[2].visibility = View.VISIBLE
        }
    }

    fun showMask(more: Int) {
        mask.visibility = View.VISIBLE
        maskText.visibility = View.VISIBLE
        maskText.text = "+$more"
    }

    fun hideMask() {
        mask.visibility = View.GONE
        maskText.visibility = View.GONE
    }
}

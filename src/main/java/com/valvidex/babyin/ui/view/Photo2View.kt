/*
 * Shows attachments side by side in the two image views of the view_photos_2 layout, each image a
 * square half the width from Utility.getWidth(). Attachment i is loaded into images[i], and each
 * one gets its own click listener when preview is enabled. That listener posts a PreviewEvent for
 * the tapped attachment, so the preview opens on the picture that was touched.
 */
package com.valvidex.babyin.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import com.facebook.drawee.view.SimpleDraweeView
import com.valvidex.babyin.R
import com.valvidex.babyin.data.MomentAttachment
import com.valvidex.babyin.event.PreviewEvent
import com.valvidex.babyin.util.ImageDisplayer
import com.valvidex.babyin.util.Utility

import kotterknife.bindViews

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * 显示2张图片
 */
class Photo2View : PhotosView {
    /**
     * images keeps id order, so image0 is at index 0 and image1 at index 1, matching attachment
     * indices.
     */
    val images by bindViews<SimpleDraweeView>(R.id.image0, R.id.image1)

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.view_photos_2, this)
    }

    override fun render(mediaAttachments: ArrayList<MomentAttachment>, enablePreview: Boolean) {
        // Integer division: a width of 1080 gives 540x540 per image, and 1081 also gives 540.
        val width = Utility.getWidth() / 2
        // Covers every attachment; with only two bound views, the list is expected to hold at most
        // two. An empty list gives the empty range 0..-1, so nothing is loaded.
        for (i in 0..mediaAttachments.size - 1) {
            // As in Photo1View, a URL that is not a full http URL gets the CDN prefix.
            if (mediaAttachments[i].image_url.startsWith("http://")) {
                ImageDisplayer.displayImage(mediaAttachments[i].image_url, width, width, images[i])
            } else {
                ImageDisplayer.displayImage("http://img-cdn.example/" + mediaAttachments[i].image_url, width, width, images[i])
            }
            if (enablePreview) {
                // The listener goes on each image rather than the whole view; i is a fresh value
                // per iteration, so each lambda posts its own attachment.
                images[i].onClick {
                    EventBus.getDefault().post(PreviewEvent(mediaAttachments[i]))
                }
            }
        }
    }
}

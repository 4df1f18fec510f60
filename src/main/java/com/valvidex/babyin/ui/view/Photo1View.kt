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

class Photo1View : PhotosView {
    /**
     * Bound with a single id, so images holds exactly one view and only index 0 is valid.
     */
    val images by bindViews<SimpleDraweeView>(R.id.image0)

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
        LayoutInflater.from(context).inflate(R.layout.view_photos_1, this)
    }

    /**
     * Reads only element 0, so mediaAttachments must hold at least one attachment.
     */
    override fun render(mediaAttachments: ArrayList<MomentAttachment>, enablePreview: Boolean) {
        val width = Utility.getWidth()
        if (mediaAttachments[0].image_url.startsWith("http://")) {
            ImageDisplayer.displayImage(mediaAttachments[0].image_url, width, width, images[0])
        } else {
            // For example, a stored path "a/b.jpg" is loaded as the CDN base followed by
            // "a/b.jpg".
            ImageDisplayer.displayImage("http://img-cdn.example/" + mediaAttachments[0].image_url, width, width, images[0])
        }
        if (enablePreview) {
            // The listener goes on the whole view rather than the image.
            onClick {
                EventBus.getDefault().post(PreviewEvent(mediaAttachments[0]))
            }
        }
    }
}

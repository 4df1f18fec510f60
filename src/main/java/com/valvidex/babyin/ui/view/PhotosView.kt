package com.valvidex.babyin.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

import com.valvidex.babyin.data.MomentAttachment

/**
 * A moment's photos; Photo1View, Photo2View and Photo9View lay them out.
 */
abstract class PhotosView : RelativeLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Shows the attachments; with enablePreview a tap on a photo posts a PreviewEvent.
     */
    abstract fun render(mediaAttachments: ArrayList<MomentAttachment>, enablePreview: Boolean)
}

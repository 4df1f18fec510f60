/*
 * A square thumbnail tile that renders either a local Photo or a MomentAttachment. A flag shows a
 * delete button, a selection checkbox or neither. Interaction goes out on the EventBus: a long
 * press asks for a preview of whichever item is set, and a tap previews or toggles selection. The
 * delete button clears the selection, then posts PhotoSelectedEvent and DeletePhotoEvent. The
 * photo and attachment fields carry state from the render calls to the listeners set up in init.
 */
package com.valvidex.babyin.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout

import com.facebook.drawee.view.SimpleDraweeView
import com.valvidex.babyin.R
import com.valvidex.babyin.data.MomentAttachment
import com.valvidex.babyin.data.Photo
import com.valvidex.babyin.event.DeletePhotoEvent
import com.valvidex.babyin.event.PhotoSelectedEvent
import com.valvidex.babyin.event.PreviewEvent
import com.valvidex.babyin.util.ImageDisplayer
import com.valvidex.babyin.util.Utility

import kotterknife.bindView

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.sdk25.coroutines.onClick

class PhotoSquareView : RelativeLayout {

    /**
     * Flags for render(Photo, Int); any other value changes neither visibility nor the click
     * listener.
     */
    companion object {
        const val SHOW_DELETE = 1
        const val SHOW_CHECKBOX = 2
        const val HIDE_ALL = 3
    }

    val checkbox: CheckBox by bindView(R.id.checkbox)
    val delete: ImageView by bindView(R.id.delete)
    val image: SimpleDraweeView by bindView(R.id.photo)
    /**
     * Set by render(Photo, Int) and read by the long-press and delete listeners; the delete
     * handler needs it non-null.
     */
    var photo: Photo? = null
    /**
     * Set by render(MomentAttachment). Neither render clears the other field, so a tile rendered
     * both ways posts two PreviewEvents on a long press.
     */
    var attachment: MomentAttachment? = null

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context) : super(context) {
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.view_photo_square, this)
        // The box only mirrors state, and the tile's own click listener toggles it in
        // SHOW_CHECKBOX mode.
        checkbox.isClickable = false
        setOnLongClickListener {
            photo?.let { EventBus.getDefault().post(PreviewEvent(it)) }
            attachment?.let { EventBus.getDefault().post(PreviewEvent(it)) }
            true
        }

        // Selection is cleared before the events go out, so PhotoSelectedEvent listeners already
        // see the photo unselected.
        delete.onClick {
            photo?.isSelected = false
            EventBus.getDefault().post(PhotoSelectedEvent())
            EventBus.getDefault().post(DeletePhotoEvent(photo!!))
        }
    }

    fun render(photo: Photo, flag: Int) {
        this.photo = photo
        // Reads the stored selection, so a reused tile shows the current state.
        checkbox.isChecked = photo.isSelected
        ImageDisplayer.displayImage(photo.photoPath, Utility.getWidth() / 3, Utility.getWidth() / 3, image)

        when (flag) {
            SHOW_DELETE -> {
                delete.visibility = View.VISIBLE
                checkbox.visibility = View.GONE
                setOnClickListener {
                    if (photo != null) {
                        EventBus.getDefault().post(PreviewEvent(photo))
                    }
                }
            }
            SHOW_CHECKBOX -> {
                delete.visibility = View.GONE
                checkbox.visibility = View.VISIBLE
                setOnClickListener {
                    if (photo != null) {
                        // Flips the flag on the shared Photo object itself, and subscribers then
                        // re-read it.
                        photo.isSelected = !photo.isSelected
                        checkbox.isChecked = photo.isSelected
                        EventBus.getDefault().post(PhotoSelectedEvent())
                    }
                }
            }
            // Only visibility changes here; any click listener from an earlier render stays in
            // place.
            HIDE_ALL -> {
                delete.visibility = View.GONE
                checkbox.visibility = View.GONE
            }
        }
    }

    /**
     * The URL is passed as given, without the host prefix that Photo9View adds.
     */
    fun render(photo: MomentAttachment) {
        ImageDisplayer.displayImage(photo.image_url, Utility.getWidth() / 3, Utility.getWidth() / 3, image)
        attachment = photo
        delete.visibility = View.GONE
        checkbox.visibility = View.GONE

        // Tap previews the attachment, like the long press set in init.
        onClick {
            attachment?.let { EventBus.getDefault().post(PreviewEvent(it)) }
        }
    }
}

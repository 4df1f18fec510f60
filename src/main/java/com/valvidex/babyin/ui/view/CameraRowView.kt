/*
 * Lays out up to three square photo cells in one row, filled from either Photo items or moment
 * attachments; slots past the list's end are hidden but keep their space, since INVISIBLE still
 * takes up layout.
 */
package com.valvidex.babyin.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

import com.valvidex.babyin.R
import com.valvidex.babyin.data.MomentAttachment
import com.valvidex.babyin.data.Photo

import kotterknife.bindViews

class CameraRowView : RelativeLayout {

    val photos: List<PhotoSquareView> by bindViews(R.id.photo0, R.id.photo1, R.id.photo2)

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
        LayoutInflater.from(context).inflate(R.layout.view_camera_photo_row, this)
    }

    /**
     * list must hold at least one item, because list[0] is read unchecked; items past index 2 are
     * ignored. For example, two photos fill slots 0 and 1 and set slot 2 INVISIBLE. flag is passed
     * to each cell unchanged.
     */
    fun render(list: List<Photo>, flag: Int) {
        photos[0].render(list[0], flag)
        if (list.size > 1) {
            photos[1].visibility = View.VISIBLE
            photos[1].render(list[1], flag)
        } else {
            photos[1].visibility = View.INVISIBLE
        }
        if (list.size > 2) {
            photos[2].visibility = View.VISIBLE
            photos[2].render(list[2], flag)
        } else {
            photos[2].visibility = View.INVISIBLE
        }
    }

    /**
     * Follows the same slot rules as the Photo overload, without a flag.
     */
    fun render(list: ArrayList<MomentAttachment>) {
        photos[0].render(list[0])
        if (list.size > 1) {
            photos[1].visibility = View.VISIBLE
            photos[1].render(list[1])
        } else {
            photos[1].visibility = View.INVISIBLE
        }
        if (list.size > 2) {
            photos[2].visibility = View.VISIBLE
            photos[2].render(list[2])
        } else {
            photos[2].visibility = View.INVISIBLE
        }

    }

}

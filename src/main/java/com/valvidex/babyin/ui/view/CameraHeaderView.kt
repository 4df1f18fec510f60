/*
 * Shows a date heading with a select-all button that broadcasts that date over the default
 * EventBus; all three constructors inflate the same layout, so the view works from code or XML.
 */
package com.valvidex.babyin.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView

import com.valvidex.babyin.R
import com.valvidex.babyin.event.PhotoSelectedEvent

import kotterknife.bindView

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.sdk25.coroutines.onClick

class CameraHeaderView : RelativeLayout {
    val dateText: TextView by bindView(R.id.text_date)
    val selectAll: TextView by bindView(R.id.btn_select_all)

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
        LayoutInflater.from(context).inflate(R.layout.view_camera_header, this)
    }

    /**
     * Each call rebinds the button's click listener, so the posted PhotoSelectedEvent always
     * carries the date from the latest render.
     */
    fun render(date: String) {
        dateText.text = date
        selectAll.onClick {
            EventBus.getDefault().post(PhotoSelectedEvent(date))
        }
    }

}

/*
 * Shows one date heading on a publish screen, with a delete button and a date you can tap to edit.
 * render sets the label and rebinds both click handlers. The delete button posts a DeleteDateEvent
 * on the EventBus. Tapping the date opens a picker; the chosen date is written into matching
 * photos in the caller's list, and the old and new text are then reported to onDateChangeListener.
 */
package com.valvidex.babyin.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bigkoo.pickerview.TimePickerView
import com.valvidex.babyin.R
import com.valvidex.babyin.data.Photo
import com.valvidex.babyin.event.DeleteDateEvent
import com.valvidex.babyin.util.TimeUtils
import com.valvidex.babyin.util.TrackUtil
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.sdk25.coroutines.onClick
import java.util.Calendar
import java.util.Date

class PublishTitleRow : RelativeLayout {

    /**
     * Looked up lazily by id, so it can be read only after init has inflated the layout into this
     * view.
     */
    val dateText: TextView by bindView(R.id.date)
    val btnDelete: ImageView by bindView(R.id.btn_delete)

    interface OnDateChangeListener {
        fun onDateChanged(oldDate: String, newDate: String)
    }

    /**
     * Optional; when null, a picked date still updates the label and photos, but no one is
     * notified.
     */
    var onDateChangeListener: OnDateChangeListener? = null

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
        LayoutInflater.from(context)
                .inflate(R.layout.view_publish_title_row, this)
    }

    /**
     * Each call replaces both click handlers, so only the latest text and images are acted on.
     */
    fun render(text: String, images: List<Photo>) {
        // Stays fixed for this render, so repeated picks keep matching photos against the text
        // first passed in and keep reporting it as the old date.
        val originalDate = text
        dateText.text = text
        btnDelete.onClick {
            // The event carries the text passed to render; a picked date renders the row anew.
            EventBus.getDefault().post(DeleteDateEvent(text))
        }
        dateText.onClick {
            TrackUtil.trackEvent("post.edit", "timestamp.click")

            // Builds a new picker on every tap; setType turns on only the first three of its six
            // columns.
            val pvTime = TimePickerView.Builder(context, object : TimePickerView.OnTimeSelectListener {
                override fun onTimeSelect(date: Date, v: View?) {

                    dateText.text = TimeUtils.sdf.format(date.time)
                    // move every photo of the previously shown date to the picked date
                    for (p in images) {
                        // Compares formatted strings, so a photo matches whenever its date formats
                        // to the same text as the label, whatever its exact time.
                        if (originalDate == TimeUtils.sdf.format(p.date)) {
                            p.date = date.time
                        }
                    }
                    // Called after the label is updated, so newDate is the picked date as
                    // formatted by TimeUtils.sdf.
                    onDateChangeListener?.onDateChanged(originalDate, dateText.text.toString())
                }
            }).setType(booleanArrayOf(true, true, true, false, false, false)).build()

            val c = Calendar.getInstance()
            // Opens the picker at the first photo's date, so images must not be empty.
            c.time = Date(images[0].date)
            pvTime.setDate(c)
            pvTime.show()
        }


    }
}

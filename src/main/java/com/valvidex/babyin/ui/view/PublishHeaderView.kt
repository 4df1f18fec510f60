/*
 * The header of a publish screen, with a description field, an emoji button that opens a popup,
 * and a capture-date label. render makes the label open a date picker seeded from the first photo;
 * a picked date is written into every photo in the list passed to render. The emoji popup and the
 * soft keyboard are kept exclusive: opening the popup hides the keyboard, and showKeyboard
 * dismisses the popup. The popup is anchored to the view found by the overridden getRootView.
 */
package com.valvidex.babyin.ui.view

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bigkoo.pickerview.TimePickerView
import com.valvidex.babyin.R
import com.valvidex.babyin.data.Photo
import com.valvidex.babyin.util.TimeUtils
import com.valvidex.babyin.util.TrackUtil

import java.util.Calendar
import java.util.Date

import kotterknife.bindView

import org.jetbrains.anko.sdk25.coroutines.onClick

class PublishHeaderView : RelativeLayout {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    val edittext: EditText by bindView(R.id.edittext)
    val btnEmoji: ImageView by bindView(R.id.btn_emoji)
    val dateText: TextView by bindView(R.id.date_text)
    /**
     * Created on the first emoji click and reused after that.
     */
    var pop: EmojiPopupWindow? = null
    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.view_publish_header, this)
        btnEmoji.onClick {
            TrackUtil.trackEvent("post.edit", "expression.click")
            hideKeyboard()
            if (pop == null) {
                pop = EmojiPopupWindow(context)
            }
            pop?.showAtLocation(rootView, Gravity.BOTTOM, 0, 0)
        }
    }

    /**
     * Trims the text and returns null when nothing is left, so "  hi " becomes "hi" and "   "
     * becomes null.
     */
    fun getDesc(): String? {
        edittext.text.toString().let {
            return if (TextUtils.isEmpty(it.trim())) null else edittext.text.toString().trim()
        }
    }

    fun render(date: String, images: ArrayList<Photo>) {
        dateText.text = "拍摄时间 ${date}"
        // Each render call replaces this click listener, so the picker always acts on the latest
        // images list.
        dateText.onClick {
            TrackUtil.trackEvent("post.edit", "timestamp.click")

            // The selection mutates the caller's Photo objects in place, giving them all the same
            // timestamp.
            val pvTime = TimePickerView.Builder(context, object : TimePickerView.OnTimeSelectListener {
                override fun onTimeSelect(date: Date, v: View?) {
                    dateText.text = "拍摄时间 ${TimeUtils.sdf.format(date.time)}"
                    for (p in images) {
                        p.date = date.time
                    }
                }
            }).setType(booleanArrayOf(true, true, true, false, false, false))
                .build()

            val c = Calendar.getInstance()
            // The images list must not be empty, or this click throws IndexOutOfBoundsException.
            c.time = Date(images[0].date)
            pvTime.setDate(c)
            pvTime.show()
        }
    }

    /**
     * The context must be an Activity whose window holds a view with id root, otherwise the cast
     * or the !! throws.
     */
    override fun getRootView(): View {
        return (context as Activity).window.decorView.findViewById<View>(R.id.root)!!
    }

    fun hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(edittext.windowToken, 0)
    }

    fun showKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(edittext, 0)
        pop?.dismiss()
    }

    /**
     * The emoji is appended at the end of the text, not at the cursor position.
     */
    fun appendEmoji(emoji: String) {
        edittext.append(emoji)
    }
}

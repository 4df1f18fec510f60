/*
 * A comment input row tied to a date key that reports each edit to a listener as the date plus the
 * full current text. Callers must call render first, because no callback fires while dateString is
 * null. Render also swaps the text without that load being reported as an edit.
 */
package com.valvidex.babyin.ui.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.RelativeLayout

import com.valvidex.babyin.R

import kotterknife.bindView

class PublishCommentRow : RelativeLayout {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * Resolved from the layout that init inflates, so it is usable only after construction.
     */
    val edittext: EditText by bindView(R.id.edit_comment)
    var dateString: String? = null

    interface OnTextChangeListener {
        fun onTextChanged(date: String, text: String)
    }

    var onTextChangeListener: OnTextChangeListener? = null

    /**
     * Only afterTextChanged acts, and it sends the whole text rather than the changed span. It
     * does nothing unless both the listener and dateString are set.
     */
    var textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable?) {
            onTextChangeListener?.let { listener ->
                dateString?.let { dateString ->
                    listener.onTextChanged(dateString, edittext.text.toString())
                }
            }
        }
    }

    fun render(dateString: String,comment: String) {
        // Detaching first stops setText from reporting the loaded comment as a user edit. It also
        // stops repeated render calls from registering the same watcher twice.
        edittext.removeTextChangedListener(textWatcher)
        this.dateString = dateString
        edittext.setText(comment)
        edittext.addTextChangedListener(textWatcher)
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.view_publish_comment_row, this)
    }
}

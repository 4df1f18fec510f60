/*
 * Inflates view_emoji_comment into this layout and fills its five bound TextViews with fixed emoji
 * characters, which EmojiCommentPop later reads back as the comment text.
 */
package com.valvidex.babyin.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView

import com.valvidex.babyin.R

import kotterknife.bindViews

class EmojiCommentView : RelativeLayout {
    /**
     * The list order follows emoji0 to emoji4, and the views are looked up lazily, so it may only
     * be read after inflation in init.
     */
    val emojis : List<TextView> by bindViews(R.id.emoji0, R.id.emoji1, R.id.emoji2, R.id.emoji3, R.id.emoji4)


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
        LayoutInflater.from(getContext()).inflate(R.layout.view_emoji_comment, this)

        // Each index here fixes which slot shows which emoji; the text is also the exact comment
        // that gets posted.
        emojis[0].text = "\uD83D\uDC4D"
        emojis[1].text = "\uD83D\uDE18"
        emojis[2].text = "\uD83D\uDE01"
        emojis[3].text = "\uD83D\uDE0D"
        emojis[4].text = "\uD83D\uDE02"
    }
}

package com.valvidex.babyin.util

import android.widget.EditText
import java.util.ArrayList

class EmojiUtil {

    companion object {
        private val emojis: ArrayList<String> = arrayListOf()
        fun getEmoji(): ArrayList<String> {
            // Loads once on first use and returns the same shared list afterwards.
            if (emojis.size == 0) {
                emojis.addAll(FileUtil.readEmoji())
            }
            return emojis
        }

        /**
         * The emoji sheet's delete key: drops the last character, an appended emoji whole. For
         * example, "hi" followed by a two-char emoji has length 4 and becomes "hi", and "hi"
         * becomes "h". Empty text is left unchanged, and the cursor moves to the end.
         */
        fun deleteEmoji(input: EditText) {
            val content = input.text.toString()
            if (content.isNotEmpty()) {
                val text = content.substring(0, content.offsetByCodePoints(content.length, -1))
                input.setText(text)
                input.setSelection(text.length)
            }
        }
    }

}

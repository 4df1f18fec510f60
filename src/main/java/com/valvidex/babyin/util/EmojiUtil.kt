package com.valvidex.babyin.util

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
    }

}

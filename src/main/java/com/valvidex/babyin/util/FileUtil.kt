package com.valvidex.babyin.util

import com.valvidex.babyin.MApplication

object FileUtil {

    /**
     * The emoji of assets/emoji.txt, one per non-blank line, in file order.
     */
    fun readEmoji(): List<String> {
        MApplication.application.assets.open("emoji.txt").bufferedReader(Charsets.UTF_8).use { reader ->
            return reader.readLines().map { it.trim() }.filter { it.isNotEmpty() }
        }
    }
}

package com.valvidex.babyin.data

import android.text.TextUtils
import java.io.Serializable

class Photo(var photoPath: String, var date: Long) : Comparable<Photo>, Serializable {

    var isSelected = false
    var key : String? = null


    /**
     * Never returns 0, so two photos with the same date are still ordered, just not consistently.
     */
    override fun compareTo(other: Photo): Int {
        return if (date > other.date) {
            1
        } else {
            -1
        }
    }

    /**
     * Falls back to "png" when the path is empty or the file's name has no dot after its first
     * character, e.g. ".jpg" or "cache/cropped1" yields "png".
     */
    fun getExt(): String {
        if (TextUtils.isEmpty(this.photoPath)) {
            return "png"
        }
        val index = photoPath.lastIndexOf(".")
        if (index > photoPath.lastIndexOf("/") + 1) {
            return photoPath.substring(index + 1)
        }
        return "png"
    }
}

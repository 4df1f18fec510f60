/*
 * Holds a baby's profile and keeps one process-wide current baby, cached in memory and stored as
 * JSON through Preferences. getCurrentBaby loads the stored JSON into the cache on first use.
 * setCurrentBaby replaces the cache and writes it back, so the choice survives a restart.
 */
package com.valvidex.babyin.data

import android.text.TextUtils
import com.valvidex.babyin.util.JSONUtil
import com.valvidex.babyin.util.Preferences
import java.io.Serializable

open class Baby : Serializable {

    var nickname: String? = null

    var avatar_image_url: String? = null

    var birthday: Long = 0

    var avatar_key: String? = null

    var id: String? = null

    var relation: String? = null

    var gender: Int = 0

    var moment_count: Int = 0

    /**
     * Builds a new Baby from nickname, avatar URL, birthday, id, relation and gender, so changing
     * a field on the copy leaves the original as it was.
     */
    fun clone(): Baby {
        val ret = Baby()
        ret.nickname = nickname
        ret.avatar_image_url = avatar_image_url
        ret.birthday = birthday
        ret.id = id
        ret.relation = relation
        ret.gender = gender
        return ret
    }

    companion object {

        /**
         * Codes for the gender field; its default of 0 equals GENDER_UNKNOWN.
         */
        const val GENDER_UNKNOWN = 0
        const val GENDER_GIRL = 1
        const val GENDER_BOY = 2

        /**
         * Assigning this directly skips persistence; setCurrentBaby also saves.
         */
        var current: Baby? = null

        /**
         * Reads storage only while the cache is null. A blank string or a parse exception leaves
         * it null, so the next call tries again.
         */
        fun getCurrentBaby(): Baby? {
            if (current == null) {
                try {
                    val userString = Preferences.getPreferences().baby
                    if (!TextUtils.isEmpty(userString)) {
                        current = JSONUtil.toObject(userString, Baby::class.java)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }
            return current
        }

        fun setCurrentBaby(baby: Baby?) {
            // Keep the known relation when the same baby is saved again without one
            if (baby != null && current != null && TextUtils.isEmpty(baby.relation) && baby.id == current!!.id) {
                baby.relation = current?.relation
            }
            Baby.current = baby
            // Clearing stores an empty string, which getCurrentBaby treats as no saved baby.
            if (baby != null)
                Preferences.getPreferences().saveBaby(JSONUtil.toJSON(baby))
            else
                Preferences.getPreferences().saveBaby("")
        }
    }

}

/*
 * Describes one posted moment of a baby: its text, shot and creation times, owner, attachments and
 * comments.
 */
package com.valvidex.babyin.data

import java.io.Serializable
import java.util.ArrayList

class Moment : Serializable {

    lateinit var id: String

    var description: String = ""

    var shot_time: Long = 0

    lateinit var baby_id: String

    lateinit var owner_id: String

    var created_time: Long = 0

    lateinit var status: String

    var attachments: ArrayList<MomentAttachment>? = ArrayList()

    lateinit var owner: User

    var comments: ArrayList<Comment>? = ArrayList()

    /**
     * Equality and hashCode use only id, so two moments with the same id match in sets and lookups
     * even when other fields differ. id must be set before either is called.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Moment

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

}

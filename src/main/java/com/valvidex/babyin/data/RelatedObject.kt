/*
 * Record of an owned item's ids, times and texts; its three lateinit ids must be set before use.
 */
package com.valvidex.babyin.data

class RelatedObject {

    lateinit var id: String
    lateinit var baby_id: String
    lateinit var owner_id: String

    var owner: User?= null
    var shot_time: Long = 0
    var created_time: Long = 0
    var text: String? = null
    var description: String = ""
    var moment_id: String? = null
}

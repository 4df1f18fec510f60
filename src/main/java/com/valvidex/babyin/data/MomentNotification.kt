/*
 * Plain mutable record of one moment notification, with three integer type constants; every field
 * stays null or zero until it is assigned.
 */
package com.valvidex.babyin.data

open class MomentNotification {

    var id: String? = null
    var moment: Moment? = null
    var comment: Comment? = null
    var related_type: Int = 0
    var related_id: String? = null
    var sender: User? = null
    var owner_id: String? = null
    var text: String? = null
    var image_url: String? = null
    var created_time: Long = 0

    companion object {
        const val TYPE_NEW_MOMENT = 1
        const val TYPE_COMMENT_MOMENT = 2
        const val TYPE_COMMENT_COMMENT = 3
    }
}

/*
 * Describes a comment on a moment: its author, text, status and an optional related comment of the
 * same type.
 */
package com.valvidex.babyin.data

import java.io.Serializable

class Comment : Serializable {

    var id: String? = null
    var moment_id: String? = null
    var owner_id: String? = null
    var comment_owner_id: String? = null
    var owner: User? = null
    var text: String? = null
    var related_comment: Comment? = null
    var status: String? = null
}

/*
 * Carries a moment; comment is null unless the two-argument constructor supplies one.
 */
package com.valvidex.babyin.event

import com.valvidex.babyin.data.Comment
import com.valvidex.babyin.data.Moment

/**
 * Event for a moment comment
 */
class CommentEvent(var moment: Moment) {

    var comment: Comment? = null

    constructor(m: Moment, c: Comment): this(m) {
        this.comment = c
    }
}

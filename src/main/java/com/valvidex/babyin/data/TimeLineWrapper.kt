/*
 * Wraps a moment as one timeline entry and tags its kind in type. The single-moment constructor
 * keeps type as media; the comment constructor stores the comment list and sets type to comment.
 */
package com.valvidex.babyin.data

import java.io.Serializable

class TimeLineWrapper : Serializable {

    var type = TYPE_MEDIA

    lateinit var media: Moment

    /**
     * Only the comment constructor assigns this; reading it on a media entry throws
     * UninitializedPropertyAccessException.
     */
    lateinit var comments: ArrayList<Comment>

    constructor(data: Moment) {
        this.media = data
    }

    /**
     * Builds a comment entry; media still holds the moment.
     */
    constructor(data: ArrayList<Comment>, moment: Moment) {
        this.comments = data
        this.media = moment
        type = TYPE_COMMENT
    }

    companion object {
        const val TYPE_MEDIA = 101
        const val TYPE_COMMENT = 102
        const val TYPE_AD = 103
    }
}

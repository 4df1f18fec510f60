package com.valvidex.babyin.data

import java.io.Serializable

class TimeLineWrapper : Serializable {

    var type = TYPE_MEDIA

    /**
     * Always set by both constructors; comments is set only by the comment constructor.
     */
    lateinit var media: Moment

    lateinit var comments: ArrayList<Comment>

    constructor(data: Moment) {
        this.type = TYPE_MEDIA
        this.media = data
        type = TYPE_MEDIA
    }

    /**
     * Builds a comment entry; type ends as TYPE_COMMENT after the initial assignment, and media
     * still holds the moment.
     */
    constructor(data: ArrayList<Comment>, moment: Moment) {
        this.type = TYPE_MEDIA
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

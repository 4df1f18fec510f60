/*
 * Tags one entry as a header, a comment or a photo group according to the constructor that builds
 * it. Each constructor sets type and date, plus the comment or photo list for that kind.
 */
package com.valvidex.babyin.data

class PublishWrapper {


    constructor(d: String) {
        type = TYPE_HEADER
        date = d
    }

    constructor(d: String, c: String) {
        type = TYPE_COMMENT
        date = d
        comment = c
    }

    constructor(d: String, list: List<Photo>) {
        type = TYPE_PHOTO
        date = d
        datas = list
    }

    var type: Int = TYPE_HEADER

    var date: String
    var comment : String? = null
    var datas: List<Photo>? = null


    companion object {
        const val TYPE_HEADER = 101
        const val TYPE_PHOTO = 102
        const val TYPE_COMMENT = 103
    }
}

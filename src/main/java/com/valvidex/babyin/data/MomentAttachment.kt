/*
 * Describes one file attached to a moment. type defaults to TYPE_IMAGE, the only type constant
 * here.
 */
package com.valvidex.babyin.data

import java.io.Serializable

class MomentAttachment : Serializable {

    companion object {
        const val TYPE_IMAGE  = 1
    }
    lateinit var moment_id: String
    lateinit var status:String
    var type: Int = TYPE_IMAGE
    lateinit var rank: String
    lateinit var image_url: String
    lateinit var key: String
    lateinit var extra_info: String
}

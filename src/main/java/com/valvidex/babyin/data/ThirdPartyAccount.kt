/*
 * Serializable account link whose type defaults to TYPE_MOBILE; its three lateinit strings must be
 * set before they are read.
 */
package com.valvidex.babyin.data

import java.io.Serializable

open class ThirdPartyAccount : Serializable {
    lateinit var user_id: String
    var type: Int = TYPE_MOBILE
    lateinit var key: String
    lateinit var extra_info: String

    companion object {
        const val TYPE_MOBILE = 1
    }

}

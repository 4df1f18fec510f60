/*
 * Describes an invitation to a baby: code, URL and expiry string.
 */
package com.valvidex.babyin.data

import java.io.Serializable

class Invitation : Serializable {
    var baby_id: String? = null
    var code: String? = null
    var url: String? = null
    var expire_at: String? = null
}

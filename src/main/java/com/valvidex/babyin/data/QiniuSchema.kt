/*
 * Holds storage key, domain, bucket and type strings; reading any of them before assignment
 * throws.
 */
package com.valvidex.babyin.data

class QiniuSchema {
    lateinit var key: String
    lateinit var domain: String
    lateinit var bucket: String
    lateinit var type: String
}

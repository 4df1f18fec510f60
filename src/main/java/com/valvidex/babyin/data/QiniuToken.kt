/*
 * Wraps one token string, which must be set before it is read.
 */
package com.valvidex.babyin.data

class QiniuToken {

    lateinit var token: String
}

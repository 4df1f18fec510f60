/*
 * Carries one countdown integer, which stays zero until it is set.
 */
package com.valvidex.babyin.data

class SmsCode {
    var countdown: Int = 0
}

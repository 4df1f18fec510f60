/*
 * Holds an action name and message text, both null until set.
 */
package com.valvidex.babyin.data

class GetuiMessage {
    var action: String? = null
    var message: String? = null
}

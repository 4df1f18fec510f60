package com.valvidex.babyin.event

/**
 * Event for photo selected
 */
class PhotoSelectedEvent() {

    /**
     * Null when built with the no-argument constructor.
     */
    var dateString : String? = null

    constructor(date: String): this () {
        dateString = date
    }
}

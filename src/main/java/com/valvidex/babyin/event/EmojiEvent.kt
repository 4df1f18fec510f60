package com.valvidex.babyin.event

/**
 * Event for select emoji
 */
class EmojiEvent(text: String) {

    /**
     * Always set in init, so reading it never throws.
     */
    lateinit var text: String

    init {
        this.text = text
    }
}

/*
 * Each constructor sets exactly one field, photo or attachment, and leaves the other null.
 */
package com.valvidex.babyin.event

import com.valvidex.babyin.data.MomentAttachment
import com.valvidex.babyin.data.Photo

/**
 * Event for preview
 */
class PreviewEvent {

    var current: Photo? = null
    var attachment: MomentAttachment? = null

    constructor(p: Photo) {
        this.current = p
    }

    constructor(p: MomentAttachment) {
        this.attachment = p
    }
}

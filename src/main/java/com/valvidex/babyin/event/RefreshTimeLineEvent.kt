package com.valvidex.babyin.event

import com.valvidex.babyin.data.Moment

/**
 * Event for refresh the timeline
 */
class RefreshTimeLineEvent() {
    /**
     * May be null, including when passed explicitly to the secondary constructor.
     */
    var moment: Moment? = null

    constructor(m: Moment?) : this() {
        this.moment = m
    }
}

/*
 * Millisecond durations: a minute is 60,000, an hour 3,600,000, a day 86,400,000.
 */
package com.valvidex.babyin.util

open class Constants {
    companion object {
        const val MIN_TIME = 60 * 1000L
        const val HOUR_TIME = MIN_TIME * 60
        const val DAY_TIME = HOUR_TIME * 24
        const val SECOND_TIME = 1000L
    }
}

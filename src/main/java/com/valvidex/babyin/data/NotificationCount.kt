/*
 * Holds a single notification total, which is zero until assigned.
 */
package com.valvidex.babyin.data

class NotificationCount {
    var total_count: Int = 0
}

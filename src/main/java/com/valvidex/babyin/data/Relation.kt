/*
 * Holds a user, the relation string and visit statistics, all optional.
 */
package com.valvidex.babyin.data

class Relation {
    var id: String? = null
    var user: User? = null
    var relation: String? = null
    var last_visit_time: Long = 0
    var visit_count: Long? = 0
}

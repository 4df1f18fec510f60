/*
 * Links one user to one baby, with a relation and last visit time.
 */
package com.valvidex.babyin.data

import java.io.Serializable

open class BabyRelative : Serializable {
    lateinit var user_id: String
    lateinit var baby_id: String
    var last_visit_time:Long = 0
    lateinit var relation: String
}

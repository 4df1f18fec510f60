/*
 * Pairs a day key with its photos; compareTo orders wrappers by dateString, descending.
 */
package com.valvidex.babyin.data

class PhotoWrapper  : Comparable<PhotoWrapper>{

    lateinit var dateString: String
    var datas: ArrayList<Photo> = ArrayList()

    override fun compareTo(other: PhotoWrapper): Int {
       return other.dateString.compareTo(dateString)
    }

    var date: Long = 0

}

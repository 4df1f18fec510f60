/*
 * Turns a flat photo list into day-by-day rows for a RecyclerView and binds those rows to views.
 * prepareDatas sorts datas and rebuilds wrappers and publishPhotoArray. The item count, view types
 * and bindings all read wrappers, so prepareDatas must run after datas changes and before the list
 * is refreshed. Comment text for each day is kept in commentMap under the day's formatted date.
 * When a header reports a date change, the entry is moved, the rows are rebuilt and the whole list
 * is refreshed.
 */
package com.valvidex.babyin.ui.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.valvidex.babyin.data.Photo
import com.valvidex.babyin.data.PublishWrapper
import com.valvidex.babyin.ui.view.CameraRowView
import com.valvidex.babyin.ui.view.PhotoSquareView
import com.valvidex.babyin.ui.view.PublishCommentRow
import com.valvidex.babyin.ui.view.PublishTitleRow
import com.valvidex.babyin.util.TimeUtils

import java.util.Collections

class PublishArrayAdapter() : RecyclerView.Adapter<PublishArrayAdapter.ViewHolder>() {
    /**
     * These are the source photos. prepareDatas sorts this list in place, and each header row is
     * also rendered with the whole list.
     */
    var datas = arrayListOf<Photo>()
    /**
     * Holds one inner list per day in sorted order, rebuilt by prepareDatas.
     */
    var publishPhotoArray = arrayListOf<ArrayList<Photo>>()
    /**
     * Keyed by the same TimeUtils.sdf date text that the wrappers carry. prepareDatas does not
     * clear it, so typed text survives rebuilds.
     */
    var commentMap = hashMapOf<String, String>()
    /**
     * Holds one entry per RecyclerView position.
     */
    var wrappers = arrayListOf<PublishWrapper>()

    /**
     * Groups the photos by day: each day gets a header row, photo rows of up to three photos
     * and a comment row.
     */
    fun prepareDatas() {
        // Both outputs are emptied first, so each call rebuilds from scratch. With no photos, the
        // list ends up empty.
        wrappers.clear()
        publishPhotoArray.clear()
        if (datas.size == 0) {
            return
        }
        // Grouping only joins neighbouring photos with equal date text, so a day forms one group
        // only if the sort keeps its photos together.
        Collections.sort(datas)
        var lastDate = TimeUtils.sdf.format(datas[0].date)

        var tempList = arrayListOf<Photo>()
        for (photo in datas) {
            val date = TimeUtils.sdf.format(photo.date)
            if (date == lastDate) {
                tempList.add(photo)
            } else {
                // A new date text closes the current group, which is emitted as header, photo rows
                // and comment row. The current photo then starts the next group.
                publishPhotoArray.add(tempList)
                val tempDate = TimeUtils.sdf.format(tempList[0].date)

                wrappers.add(PublishWrapper(tempDate))
                // Longer groups are cut into sub-lists of three, with a shorter last one. For
                // example, 7 photos give [0,3), [3,6) and [6,7).
                if (tempList.size > 3) {
                    for (index in 0 until tempList.size step 3) {
                        if (index + 3 > tempList.size) {
                            wrappers.add(PublishWrapper(tempDate, tempList.subList(index, tempList.size)))
                        } else {
                            wrappers.add(PublishWrapper(tempDate, tempList.subList(index, index + 3)))
                        }
                    }
                } else {
                    wrappers.add(PublishWrapper(tempDate, tempList))
                }
                wrappers.add(PublishWrapper(tempDate, ""))
                // A fresh list is needed because the sub-lists added above are views into the old
                // one.
                tempList = arrayListOf()
                tempList.add(photo)
                lastDate = date
            }
        }
        // The loop never closes the last day's group, so it is emitted here in the same order.
        if (tempList.size != 0) {
            val tempDate = TimeUtils.sdf.format(tempList[0].date)
            publishPhotoArray.add(tempList)
            wrappers.add(PublishWrapper(tempDate))
            for (index in 0 until tempList.size step 3) {
                if (index + 3 > tempList.size) {
                    wrappers.add(PublishWrapper(tempDate, tempList.subList(index, tempList.size)))
                } else {
                    wrappers.add(PublishWrapper(tempDate, tempList.subList(index, index + 3)))
                }
            }
            wrappers.add(PublishWrapper(tempDate, ""))
        }
    }

    override fun getItemCount(): Int {
        return wrappers.size
    }

    override fun getItemViewType(position: Int): Int {
        return when (wrappers[position].type) {
            PublishWrapper.TYPE_HEADER -> TYPE_HEADER
            PublishWrapper.TYPE_PHOTO -> TYPE_PHOTO_ROW
            PublishWrapper.TYPE_COMMENT -> TYPE_COMMENT
            else -> throw IllegalArgumentException("wrong position")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = when (viewType) {
            TYPE_HEADER -> ViewHolder(PublishTitleRow(parent.context))
            TYPE_PHOTO_ROW -> ViewHolder(CameraRowView(parent.context))
            TYPE_COMMENT -> ViewHolder(PublishCommentRow(parent.context))
            else -> throw IllegalArgumentException("wrong type")
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemType = getItemViewType(position)
        when (itemType) {
            TYPE_HEADER -> {
                val row = holder.itemView as PublishTitleRow
                row.render(wrappers[position].date, datas)
                // The day's text moves with its photos to the picked date, and the rows are rebuilt
                // under it.
                row.onDateChangeListener = object : PublishTitleRow.OnDateChangeListener {
                    override fun onDateChanged(oldDate: String, newDate: String) {
                        commentMap.remove(oldDate)?.let { commentMap[newDate] = it }
                        prepareDatas()
                        notifyDataSetChanged()
                    }
                }
            }
            TYPE_PHOTO_ROW -> {
                val row = holder.itemView as CameraRowView
                // prepareDatas always builds photo-row wrappers with a list, so the non-null
                // assertion holds.
                row.render(wrappers[position].datas!!, PhotoSquareView.SHOW_DELETE)
            }
            TYPE_COMMENT -> {
                val row = holder.itemView as PublishCommentRow
                row.render(wrappers[position].date, commentMap[wrappers[position].date] ?: "")
                // Each edit is written straight into commentMap, so the text is shown again when
                // the row is rebound.
                row.onTextChangeListener = object : PublishCommentRow.OnTextChangeListener {
                    override fun onTextChanged(date: String, text: String) {
                        commentMap[date] = text
                    }
                }
            }
            else -> {

            }
        }
    }

    class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView)

    companion object {
        const val TYPE_HEADER = 1
        const val TYPE_PHOTO_ROW = 2
        const val TYPE_COMMENT = 3
    }
}

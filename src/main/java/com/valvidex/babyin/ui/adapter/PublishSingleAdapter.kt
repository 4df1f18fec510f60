/*
 * Shows one fixed header view followed by the photos in rows of three. Rows are not precomputed:
 * each bind slices that row's photos out of datas by position, so datas order is the display
 * order.
 */
package com.valvidex.babyin.ui.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.valvidex.babyin.data.Photo
import com.valvidex.babyin.ui.view.CameraRowView
import com.valvidex.babyin.ui.view.PhotoSquareView
import com.valvidex.babyin.ui.view.PublishHeaderView

class PublishSingleAdapter(view: PublishHeaderView) : RecyclerView.Adapter<PublishSingleAdapter.ViewHolder>() {
    /**
     * The same header view instance is handed to the header holder.
     */
    var headerView = view
    var datas = arrayListOf<Photo>()

    // One header row plus one row per three photos
    override fun getItemCount(): Int {
        // For example, 7 photos give ceil(7/3) = 3 rows plus the header, 4 items. No photos gives
        // only the header.
        return Math.ceil(datas.size.toDouble() / 3.0).toInt() + 1
    }

    override fun getItemViewType(position: Int): Int {
        when (position) {
            0 -> return TYPE_HEADER
            else -> {
                return TYPE_PHOTO_ROW
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = when (viewType) {
            TYPE_HEADER -> ViewHolder(headerView)
            TYPE_PHOTO_ROW -> ViewHolder(CameraRowView(parent.context))
            else -> throw IllegalArgumentException("wrong type")
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemType = getItemViewType(position)
        when (itemType) {
            TYPE_PHOTO_ROW -> {
                val view = holder.itemView as CameraRowView
                val list = arrayListOf<Photo>()
                // Row p (from 1) covers photos (p-1)*3 up to p*3, cut at the end of the list. With
                // 7 photos, row 3 has 9 >= 7, so it shows only index 6.
                if (position * 3 >= datas.size) {
                    list.addAll(datas.subList((position - 1) * 3, datas.size))
                } else {
                    list.addAll(datas.subList((position - 1) * 3, position * 3))
                }
                view.render(list, PhotoSquareView.SHOW_DELETE)
            }
        }
    }

    class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView)

    companion object {
        const val TYPE_HEADER = 1
        const val TYPE_PHOTO_ROW = 2
    }
}

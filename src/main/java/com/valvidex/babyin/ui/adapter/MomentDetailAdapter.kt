/*
 * Shows one moment as rows of photos followed by a final detail row. getItemCount and
 * getItemViewType mark only the last position as TYPE_COMMENT. The photo row's view depends on the
 * attachment count: three or more use CameraRowView rows of up to three, two use a single
 * Photo2View, and one uses a single Photo1View. attachments must not be null, because every method
 * dereferences it with !!.
 */
package com.valvidex.babyin.ui.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.valvidex.babyin.data.Moment
import com.valvidex.babyin.data.MomentAttachment
import com.valvidex.babyin.ui.view.CameraRowView
import com.valvidex.babyin.ui.view.MomentDetailView
import com.valvidex.babyin.ui.view.Photo1View
import com.valvidex.babyin.ui.view.Photo2View

class MomentDetailAdapter(var moment: Moment) : RecyclerView.Adapter<MomentDetailAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder: ViewHolder
        when (viewType) {
            TYPE_PHOTO_ROW -> {
                // With no attachments, getItemCount gives only the detail row, so normal counting
                // never reaches this throw.
                if (moment.attachments!!.size >= 3) {
                    val context = parent.context
                    val view = CameraRowView(context)
                    holder = ViewHolder(view)
                } else if (moment.attachments!!.size == 2) {
                    val context = parent.context
                    val view = Photo2View(context)
                    holder = ViewHolder(view)
                } else if (moment.attachments!!.size == 1) {
                    val context = parent.context
                    val view = Photo1View(context)
                    holder = ViewHolder(view)
                } else {
                    throw IllegalArgumentException("wrong type")
                }
            }
            TYPE_COMMENT -> {
                val context = parent.context
                val view = MomentDetailView(context)
                holder = ViewHolder(view)
            }
            else -> {
                throw IllegalArgumentException("wrong type")
            }
        }

        return holder
    }

    // One row per three photos, plus the detail row at the end
    override fun getItemCount(): Int {
        // For example, 7 photos give 2 full rows, 1 partial row and the detail row, so 4 items. 0
        // photos give just the detail row.
        return moment.attachments!!.size / 3 + (if (moment.attachments!!.size % 3 == 0) 0 else 1) + 1
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_PHOTO_ROW -> {
                if (moment.attachments!!.size >= 3) {
                    val itemView = holder.itemView as CameraRowView
                    val list = ArrayList<MomentAttachment>()
                    // A row is full when its end stays inside the list; otherwise it runs to the
                    // end. With 7 photos, row 1 takes indices 3 until 6 and row 2 takes index 6
                    // only.
                    if (((position + 1) * 3) <= moment.attachments!!.size - 1) {
                        list.addAll(moment.attachments!!.subList(position * 3, (position + 1) * 3))
                    } else {
                        list.addAll(moment.attachments!!.subList(position * 3, moment.attachments!!.size))
                    }
                    itemView.render(list)
                } else if (moment.attachments!!.size == 2) {
                    val itemView = holder.itemView as Photo2View
                    // With one or two photos, the single row gets the whole list.
                    itemView.render(moment.attachments!!, true)
                } else if (moment.attachments!!.size == 1) {
                    val itemView = holder.itemView as Photo1View
                    itemView.render(moment.attachments!!, true)
                }
            }
            TYPE_COMMENT -> {
                val itemView = holder.itemView as MomentDetailView
                itemView.render(moment)
            }
        }

    }

    override fun getItemViewType(position: Int): Int {
        // It compares against itemCount, so the detail row stays last whatever the photo count.
        return if (position == itemCount - 1) TYPE_COMMENT else TYPE_PHOTO_ROW
    }

    class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView)

    companion object {
        public const val TYPE_PHOTO_ROW = 1
        public const val TYPE_COMMENT = 2
    }
}

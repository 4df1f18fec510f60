/*
 * Feeds a RecyclerView with photos grouped by calendar day: a header for each day, followed by
 * rows of checkbox photo squares. setDatas keeps the given list and rebuilds wrappers, and
 * wrappers alone drives the item count, the view type and the binding. Selection lives on each
 * Photo's isSelected flag. getSelectedPhotos reads that flag, and selectDate sets it for a whole
 * day.
 */
package com.valvidex.babyin.data

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.valvidex.babyin.ui.view.CameraHeaderView
import com.valvidex.babyin.ui.view.CameraRowView
import com.valvidex.babyin.ui.view.PhotoSquareView
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale
import java.util.TreeMap

class PhotoSelectorAdapter : RecyclerView.Adapter<PhotoSelectorAdapter.ViewHolder>() {

    val TYPE_HEADER = 1
    val TYPE_ROW = 2

    var photos = ArrayList<Photo>()
    var wrappers = ArrayList<PhotoWrapper>();
    /**
     * Day keys come from this fixed-width pattern in the default locale, so selectDate matches
     * only strings in the same format.
     */
    var sdf = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val type = getItemViewType(position)
        if (type == TYPE_HEADER) {
            (holder.itemView as CameraHeaderView).render(wrappers[position].dateString)
        } else if (type == TYPE_ROW) {
            (holder.itemView as CameraRowView).render(wrappers[position].datas, PhotoSquareView.SHOW_CHECKBOX)
        }
    }

    override fun getItemCount(): Int {
        return wrappers.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoSelectorAdapter.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> ViewHolder(CameraHeaderView(parent.context))
            TYPE_ROW -> ViewHolder(CameraRowView(parent.context))
            else -> throw IllegalArgumentException("error type")
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // A wrapper is a header only when its datas is empty, and setDatas gives every row
            // wrapper at least one photo.
            wrappers[position].datas.size == 0 -> TYPE_HEADER
            else -> TYPE_ROW
        }

    }

    class ViewHolder : RecyclerView.ViewHolder {

        constructor(itemView: View?) : super(itemView)

    }

    /**
     * Builds anew, per day, one header wrapper followed by rows of up to three photos, e.g. seven
     * photos give rows of 3, 3 and 1.
     */
    fun setDatas(list: ArrayList<Photo>) {
        val sortDatas = TreeMap<String, ArrayList<Photo>>()
        // The caller's list itself is kept, not copied, so selection flags set here show on the
        // caller's Photo objects.
        photos = list
        wrappers.clear()
        list.forEach({
            val dateString = sdf.format(it.date)
            var dateGroup = sortDatas[dateString]
            if (null == dateGroup) {
                dateGroup = ArrayList()
            }

            // This runs on every pass, so an existing group is only stored again under the same
            // key.
            sortDatas[dateString] = dateGroup
            dateGroup.add(it)
        })
        sortDatas.entries.forEach({ entry ->
            var rowWrapper = PhotoWrapper()
            rowWrapper.dateString = entry.key
            wrappers.add(rowWrapper)

            // This wrapper receives only the leftover partial row. For example, six photos leave
            // nothing here and add no extra row.
            rowWrapper = PhotoWrapper()
            var itemsWrapper = ArrayList<Photo>()
            entry.value.forEach { photo ->
                itemsWrapper.add(photo)
                // a full row holds three photos
                if (itemsWrapper.size >= 3) {
                    val fullRowWrapper = PhotoWrapper()
                    fullRowWrapper.dateString = entry.key
                    fullRowWrapper.datas.addAll(itemsWrapper)
                    wrappers.add(fullRowWrapper)
                    itemsWrapper = ArrayList()
                }
            }
            if (itemsWrapper.isNotEmpty()) {
                rowWrapper.dateString = entry.key
                rowWrapper.datas.addAll(itemsWrapper)
                wrappers.add(rowWrapper)
            }
        })
        // Collections.sort is stable, so each header stays ahead of its own rows. Days come out in
        // descending dateString order, which with this fixed-width pattern puts newer days first.
        Collections.sort(wrappers)
        notifyDataSetChanged()
    }

    /**
     * Walks photos rather than wrappers, so the result keeps the order of the list given to
     * setDatas.
     */
    fun getSelectedPhotos() : ArrayList<Photo>{
        var result= ArrayList<Photo>()
        photos.forEach {
            if(it.isSelected){
                result.add(it)
            }
        }
        return result
    }

    /**
     * Only sets flags and never clears them, so photos selected earlier on other days stay
     * selected.
     */
    fun selectDate(dateString: String) {
        photos.forEach {
            if(sdf.format(it.date) == dateString){
                it.isSelected = true
            }
        }
        notifyDataSetChanged()
    }

}

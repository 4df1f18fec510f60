/*
 * Shows a list of Baby items with one BabyView per row, filling each row from datas by its
 * position.
 */
package com.valvidex.babyin.ui.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.valvidex.babyin.data.Baby
import com.valvidex.babyin.ui.view.BabyView

class BabyAdapter : RecyclerView.Adapter<BabyAdapter.ViewHolder>() {

    class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView)

    /**
     * Callers change this list directly and the adapter is not told, so the owner has to call a
     * RecyclerView notify method after any change.
     */
    var datas: ArrayList<Baby> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(BabyView(parent.context))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        (holder.itemView as BabyView).render(datas[position])
    }

    override fun getItemCount(): Int {
        return datas.size
    }
}

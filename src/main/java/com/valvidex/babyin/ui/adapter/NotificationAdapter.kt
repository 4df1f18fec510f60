/*
 * Shows each MomentNotification in datas as one MomentNotificationView row, in list order.
 */
package com.valvidex.babyin.ui.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.valvidex.babyin.data.MomentNotification
import com.valvidex.babyin.ui.view.MomentNotificationView

class NotificationAdapter : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    /**
     * Callers fill or replace this list and the adapter only reads it, so changes appear only
     * after the RecyclerView is notified.
     */
    public var datas: ArrayList<MomentNotification>

    init {
        datas = ArrayList()
    }

    class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationAdapter.ViewHolder {
        val context = parent.context
        val view = MomentNotificationView(context)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: NotificationAdapter.ViewHolder, position: Int) {
        val itemView = holder.itemView as MomentNotificationView
        // position indexes datas directly, since getItemCount is datas.size.
        itemView.render(datas[position])
    }

    override fun getItemCount(): Int {
        return datas.size
    }

}

/*
 * Builds one page of an emoji keyboard as 21 cells: positions 0 to 19 show emoji strings from
 * datas as text, and position 20 is a delete icon. A tap does not change any input itself. Instead
 * it posts an EmojiEvent with the emoji, or a DeleteTextEvent, on the default EventBus for a
 * subscriber to apply.
 */
package com.valvidex.babyin.ui.adapter

import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.TextView

import com.valvidex.babyin.R
import com.valvidex.babyin.event.DeleteTextEvent
import com.valvidex.babyin.event.EmojiEvent
import com.valvidex.babyin.util.Utility

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.sdk25.coroutines.onClick

class EmojiGridAdapter : RecyclerView.Adapter<EmojiGridAdapter.ViewHolder>() {

    companion object {
        val TYPE_EMOJI = 1
        val TYPE_DELETE = 2
    }

    class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView)

    var datas: ArrayList<String> = ArrayList()

    /**
     * The type from getItemViewType decides the widget, so position 20 always gets an ImageView
     * and every other cell gets a TextView.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return if (viewType == TYPE_EMOJI) {
            ViewHolder(TextView(parent?.context))
        } else {
            ViewHolder(ImageView(parent?.context))
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 20) {
            TYPE_DELETE
        } else {
            TYPE_EMOJI
        }
    }

    override fun getItemCount(): Int {
        // The count is fixed at 21 whatever the size of datas. With fewer than 20 strings, the
        // extra text cells are left unbound.
        return 21
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        // With exactly 20 strings, positions 0 to 19 take this branch and position 20 takes the
        // delete branch.
        if (position < datas.size) {
            (holder?.itemView as TextView).run {
                text = datas[position]

                textSize = Utility.dp2px(8).toFloat()

                val param = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utility.dp2px(53))
                layoutParams = param
                alpha = 1.0f
                gravity = Gravity.CENTER
                setTextColor(context.resources.getColor(R.color.font_dark))

                onClick {
                    // The emoji is read from datas when the cell is clicked, using the position it
                    // was bound with.
                    val s = datas[position]
                    EventBus.getDefault().post(EmojiEvent(s))
                }
            }
        } else if (position == 20) {
            (holder?.itemView as ImageView).run {
                val param = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utility.dp2px(53))
                setImageResource(R.drawable.icon_emoji_delete)
                layoutParams = param
                scaleType = ImageView.ScaleType.CENTER_INSIDE

                onClick {
                    EventBus.getDefault().post(DeleteTextEvent())
                }
            }
        }
    }
}

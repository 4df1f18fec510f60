/*
 * Feeds a RecyclerView timeline whose rows are a header, an optional notification row, an optional
 * empty-state row, and then one row per entry of timelineWrapper. Moments enter through setDatas
 * or addDatas, which drop moments without attachments and skip ones already in medias, adding a
 * media entry plus, when comments exist, a comment entry. getItemCount, getItemViewType and
 * onBindViewHolder all use the same offset: one for the header, one more when hasNotification, one
 * more when showEmpty. Because of that shared offset, change those flags only together with a
 * notify call. refresh rebuilds timelineWrapper from medias.
 */
package com.valvidex.babyin.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.valvidex.babyin.data.Moment
import com.valvidex.babyin.data.TimeLineWrapper
import com.valvidex.babyin.data.User
import com.valvidex.babyin.ui.view.MediaItemView
import com.valvidex.babyin.ui.view.TimeLineEmptyView
import com.valvidex.babyin.ui.view.TimelineCommentsView
import com.valvidex.babyin.ui.view.TimelineHeaderView
import com.valvidex.babyin.ui.view.TimelineNotificationView

class TimeLineAdapter(context: Context) : RecyclerView.Adapter<TimeLineAdapter.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder, which throws
     * on any other value.
     */
    val TYPE_HEADER = 1
    val TYPE_NOTIFICATION = 2
    val TYPE_ITEM_IMAGE = 3
    val TYPE_ITEM_COMMENT = 4

    val TYPE_ITEM_EMPTY = 5

    /**
     * Flat list of the rows after the leading ones; a moment with comments occupies two
     * consecutive entries, media first.
     */
    val timelineWrapper: ArrayList<TimeLineWrapper> = ArrayList()


    /**
     * Created once, and every header holder wraps this same instance, so its content survives
     * rebinding.
     */
    var headerView: TimelineHeaderView = TimelineHeaderView(context)

    private var onEmojiCommentListener: OnEmojiCommentListener? = null

    interface OnEmojiCommentListener {
        fun onEmojiCommentClick(view: View, moment: Moment)
    }

    private var hasNotification = false
    private var showEmpty = false
    private var notificationCount = 0
    private var notificationTotalCount = 0
    private var notificationUser: User? = null

    /**
     * Moments accepted so far, in insertion order; contains() relies on Moment equality to spot
     * duplicates, and refresh rebuilds rows from this list.
     */
    val medias = ArrayList<Moment>()


    fun getHasNotification(): Boolean {
        return hasNotification
    }

    fun setHasNotification(hasNotification: Boolean) {
        this.hasNotification = hasNotification
    }

    fun getShowEmpty(): Boolean {
        return showEmpty
    }

    fun setShowEmpty(showEmpty: Boolean) {
        this.showEmpty = showEmpty
    }

    fun getNotificationCount(): Int {
        return notificationCount
    }

    fun setNotificationCount(notificationCount: Int) {
        this.notificationCount = notificationCount
    }

    fun getNotificationTotalCount(): Int {
        return notificationTotalCount
    }

    fun setNotificationTotalCount(notificationTotalCount: Int) {
        this.notificationTotalCount = notificationTotalCount
    }

    fun getNotificationUser(): User? {
        return notificationUser
    }

    fun setNotificationUser(notificationUser: User?) {
        this.notificationUser = notificationUser
    }

    fun getOnEmojiCommentListener(): OnEmojiCommentListener? {
        return onEmojiCommentListener
    }

    fun setOnEmojiCommentListener(onEmojiCommentListener: OnEmojiCommentListener?) {
        this.onEmojiCommentListener = onEmojiCommentListener
    }

    override fun getItemCount(): Int {
        // Example: notification shown, empty row shown, three wrappers gives 1 + 1 + 1 + 3 = 6.
        var count = if (hasNotification) 1 else 0
        count++
        count += if (showEmpty) 1 else 0

        count += timelineWrapper.size

        return count
    }

    class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeLineAdapter.ViewHolder {

        val ret: ViewHolder
        if (viewType == TYPE_HEADER) {
            ret = ViewHolder(headerView)
        } else if (viewType == TYPE_NOTIFICATION) {
            val view = TimelineNotificationView(parent.context)
            ret = ViewHolder(view)
        } else if (viewType == TYPE_ITEM_IMAGE) {
            val view = MediaItemView(parent.context)
            // The listener is copied at creation, so setting a new one later does not reach
            // holders that already exist.
            view.onEmojiCommentListener = onEmojiCommentListener
            ret = ViewHolder(view)
        } else if (viewType == TYPE_ITEM_COMMENT) {
            val view = TimelineCommentsView(parent.context)
            ret = ViewHolder(view)
        } else if (viewType == TYPE_ITEM_EMPTY) {
            ret = ViewHolder(TimeLineEmptyView(parent.context))

        } else throw IllegalArgumentException("type error")

        return ret
    }

    override fun onBindViewHolder(holder: TimeLineAdapter.ViewHolder, position: Int) {

        val view = holder.itemView
        val type = getItemViewType(position)
        // Example: with notification and empty row both shown, position 5 maps to 5 - 2 - 1 = 2 in
        // timelineWrapper.
        var pos = if (hasNotification) {
            position - 2
        } else {
            position - 1
        }
        pos -= if (showEmpty) 1 else 0


        if (type == TYPE_ITEM_IMAGE) {
            val mediaItemView = view as MediaItemView
            val moment = timelineWrapper[pos].media
            // The flag is true only for the adapter's final row.
            mediaItemView.render(moment, position == itemCount - 1)
        } else if (type == TYPE_ITEM_COMMENT) {
            val timeLineCommentView = view as TimelineCommentsView
            timeLineCommentView
                    .render(
                            timelineWrapper[pos].media, position == itemCount - 1)
        } else if (type == TYPE_NOTIFICATION) {
            // Header and empty rows need no binding, so they fall through.
            val timelineNotificationView = view as TimelineNotificationView
            timelineNotificationView.render(notificationUser, notificationCount, notificationTotalCount)
        }
    }

    override fun getItemViewType(position: Int): Int {

        if (position == 0) {
            return TYPE_HEADER
        } else if (hasNotification && position == 1) {
            return TYPE_NOTIFICATION
        } else {
            // Here pos still counts the empty row; for example, with no notification and showEmpty
            // set, position 1 gives pos 0 (empty row) and position 2 reads wrapper 0.
            val pos = if (hasNotification) {
                position - 2
            } else {
                position - 1
            }

            if (showEmpty && pos == 0)
                return TYPE_ITEM_EMPTY

            // Only media and comment wrappers are expected; any other type throws.
            when (timelineWrapper[if (showEmpty) pos - 1 else pos].type) {
                TimeLineWrapper.TYPE_MEDIA -> return TYPE_ITEM_IMAGE
                TimeLineWrapper.TYPE_COMMENT -> return TYPE_ITEM_COMMENT
                else -> throw IllegalArgumentException("position error")
            }
        }
    }


    fun addDatas(datas: List<Moment>) {
        addUniqueToList(datas)
        // A full notifyDataSetChanged, since rows may be appended in pairs.
        notifyDataSetChanged()
    }

    /**
     * Does not notify; setDatas notifies right after calling it.
     */
    fun clear() {
        timelineWrapper.clear()
        medias.clear()
    }

    fun setDatas(datas: List<Moment>) {
        clear()
        addUniqueToList(datas)
        notifyDataSetChanged()
    }

    fun addUniqueToList(add: List<Moment>) {
        // Because medias grows inside the loop, duplicates within the same input list are skipped
        // as well.
        add.forEach {
            if (it.attachments == null || it.attachments!!.size == 0)
                return@forEach


            if (!medias.contains(it)) {
                medias.add(it)
                timelineWrapper.add(TimeLineWrapper(it))
                if (it.comments != null && it.comments!!.size > 0)
                    timelineWrapper.add(TimeLineWrapper(it.comments!!, it))
            }
        }
    }

    fun refresh() {
        timelineWrapper.clear()

        // No duplicate check is needed since medias is already unique; comments are re-read, so a
        // moment whose comments changed gains or loses its comment row.
        medias.forEach {
            if (it.attachments == null || it.attachments!!.size == 0)
                return@forEach

            timelineWrapper.add(TimeLineWrapper(it))
            if (it.comments != null && it.comments!!.size > 0)
                timelineWrapper.add(TimeLineWrapper(it.comments!!, it))
        }

        notifyDataSetChanged()
    }

}

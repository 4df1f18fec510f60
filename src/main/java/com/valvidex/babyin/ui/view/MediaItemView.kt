/*
 * Renders one timeline entry for a moment: an attachment grid, the baby's age label plus
 * description, the shot day and month, the author line and click handlers. render must be called
 * for each bind, after inflation. It clears the right container first, so rebinding a recycled
 * view replaces the previous grid. Emoji clicks go to the optional listener, comment clicks post a
 * CommentEvent on EventBus, and a tap on the item opens MomentDetailActivity.
 */
package com.valvidex.babyin.ui.view

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.valvidex.babyin.R
import com.valvidex.babyin.data.Baby
import com.valvidex.babyin.data.Moment
import com.valvidex.babyin.event.CommentEvent
import com.valvidex.babyin.ui.activity.MomentDetailActivity
import com.valvidex.babyin.ui.adapter.TimeLineAdapter
import com.valvidex.babyin.util.TimeUtils
import com.valvidex.babyin.util.Utility

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotterknife.bindView

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.sdk25.coroutines.onClick

class MediaItemView : RelativeLayout{
    constructor(context: Context) : super(context) { init() }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init() }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init() }

    var onEmojiCommentListener: TimeLineAdapter.OnEmojiCommentListener? = null

    val rightContainer by bindView<RelativeLayout>(R.id.right)
    val momentStatus by bindView<TextView>(R.id.media_status)
    val momentStatusInfo by bindView<TextView>(R.id.media_status_info)
    val momentDate by bindView<TextView>(R.id.momnet_date)
    val day by bindView<TextView>(R.id.day)
    val month by bindView<TextView>(R.id.month)
    val emoji by bindView<View>(R.id.btn_emoji)
    val comment by bindView<View>(R.id.btn_comment)
    val root by bindView<View>(R.id.timeline_media_container)

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.view_timeline_media, this)
    }

    /**
     * Assigned only when the attachment count is non-zero and read only when it is positive, so a
     * moment with no attachments never touches it.
     */
    lateinit var photos: PhotosView

    /**
     * If attachments is null, only the old grid is cleared. Text, listeners and padding keep the
     * values from the previous bind.
     */
    fun render(moment: Moment, isLast: Boolean) {
        rightContainer.removeAllViews()
        moment.attachments?.let { attachments ->
            val count = attachments.size
            if (count != 0) {
                // For example, 1 attachment gives Photo1View, 2 give Photo2View, and 3 or more
                // give Photo9View.
                photos = when (count) {
                    1 -> Photo1View(context)
                    2 -> Photo2View(context)
                    else -> Photo9View(context)
                }
            }
            if (count > 0) {
                photos.render(attachments, true)
                rightContainer.addView(photos)
            }


            // Without a current baby, the age label and status text are not updated.
            Baby.getCurrentBaby()?.let {

                val diff = moment.shot_time - it.birthday
                val full = TimeUtils.formatWithFull(diff)

                // The leading spaces push the description right by roughly the width of the age
                // label plus 16dp.
                momentStatus.text = "${getSpace(full)}${if (TextUtils.isEmpty(moment.description)) "" else moment.description}"
                momentDate.text = full
            }

            var c = Calendar.getInstance()
            // shot_time is in seconds, so it is scaled to milliseconds for Date.
            c.time = Date(moment.shot_time * 1000)

            day.text = "${c.get(Calendar.DAY_OF_MONTH)}"
            // Calendar.MONTH is zero-based, so March (2) shows as 3月.
            month.text = "${c.get(Calendar.MONTH) + 1}月"

            // Each listener captures this moment, so rebinding replaces handlers that point at the
            // old one.
            emoji.onClick {
                onEmojiCommentListener?.onEmojiCommentClick(emoji, moment)
            }

            comment.onClick {
                EventBus.getDefault().post(CommentEvent(moment))
            }

            momentStatusInfo.text = "${moment.owner.nickname}发布于 ${TimeUtils.format(moment.created_time)}"

            onClick {
                val intent = Intent(context, MomentDetailActivity::class.java)
                // Required when context is not an Activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra(MomentDetailActivity.PARAM_MOMENT, moment)
                context.startActivity(intent)
            }

            // Only the last item gets 20dp of bottom padding.
            if (isLast) {
                root.setPadding(0, Utility.dp2px(16), 0, Utility.dp2px(20))
            }else{
                root.setPadding(0, Utility.dp2px(16), 0, Utility.dp2px(0))
            }
        }
    }

    fun getSpace(label:String):String{
        //测算label的长度，动态加空格
        if(TextUtils.isEmpty(label)){
            return ""
        }

        val paint = Paint()
        paint.textSize = Utility.dp2px(11).toFloat()
        val labelWidth = paint.measureText(label)

        val allWidth = labelWidth + Utility.dp2px(8 * 2)

        paint.textSize = Utility.dp2px(13).toFloat()
        val spaceWidth = paint.measureText(" ")

        // The count is truncated. For example, a 60px label plus 16px padding with 4px spaces
        // gives 19 spaces.
        val spaceCount = (allWidth / spaceWidth).toInt()
        var result = ""
        for(i in 0..spaceCount-1){
            result += " "
        }
        return result
    }

    /**
     * hh is the 12-hour field.
     */
    var sdf = SimpleDateFormat("yyyy年MM月dd日 hh", Locale.getDefault())

}

/*
 * Fills a moment detail layout. It shows the baby's age at the shot as a date label and as leading
 * padding on the description, then the poster and creation time. Below that it rebuilds one
 * TextView per comment. Tapping a comment posts a CommentEvent on the default EventBus, so other
 * code can respond without holding this view.
 */
package com.valvidex.babyin.ui.view

import android.content.Context
import android.graphics.Paint
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.valvidex.babyin.R
import com.valvidex.babyin.data.Baby
import com.valvidex.babyin.data.Moment
import com.valvidex.babyin.event.CommentEvent
import com.valvidex.babyin.util.TimeUtils
import com.valvidex.babyin.util.Utility
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.sdk25.coroutines.onClick
import java.util.Calendar
import java.util.Date

class MomentDetailView(context: Context) : RelativeLayout(context) {
    init {
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.view_moment_detail , this)
    }

    fun render(moment : Moment){

        // A moment without attachments leaves every field as the last render set it.
        if ( moment.attachments==null)
            return

        if (Baby.getCurrentBaby()!=null){
            // The age at the shot, as the timeline shows it; both times are in seconds.
            val dateText = TimeUtils.formatWithFull(moment.shot_time - Baby.getCurrentBaby()!!.birthday)
            // The description is prefixed with spaces as wide as the date label, so its text
            // starts past that label.
            momentStatus.text = "${getSpace(dateText)}${if (TextUtils.isEmpty(moment.description)) "" else moment.description}"
            momentDate.text = dateText
        }

        val cal = Calendar.getInstance()
        val date = Date(moment.shot_time*1000)
        cal.time = date
        momentStatusInfo.text = "${moment.owner.nickname}发布于 ${TimeUtils.format(moment.created_time)}"

        // Old comment views are cleared so that rendering again does not duplicate them.
        container.removeAllViews()

        // Comments must be non-null here, because the !! operator throws on null.
        moment.comments!!.forEach { comment ->

            val tv = TextView(context)

            if(comment.related_comment == null ) {
                tv.text =  Html.fromHtml("<font color=\"#dda8ff\">" + comment.owner?.nickname + "</font>  <font color =\"#0b0b0b\">" + comment.text + "</font>")
            }
            else{
                // A reply shows "author 回复 target" in the highlight colour, then the text in
                // near-black.
                tv.text =  Html.fromHtml("<font color=\"#dda8ff\">" + comment.owner?.nickname + " 回复 " + comment.related_comment?.owner?.nickname + "</font>  <font color =\"#0b0b0b\">" + comment.text + "</font>")
            }

            // This is the base colour; the font tags in the HTML set their own colours on their
            // spans.
            tv.setTextColor(context.resources.getColor(R.color.font_dark))

            var param = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)

            param.setMargins(0 , Utility.dp2px(4), 0, 0)

            container.addView( tv , param )

            // The click captures this moment and comment, so the event carries the pair that was
            // rendered.
            tv.onClick { EventBus.getDefault().post(CommentEvent(moment,comment)) }
        }



    }

    // Returns enough spaces (at 13dp text size) to cover the label's width at 11dp plus 16dp of padding
    fun getSpace(label:String) : String{

        // Measuring is done in two text sizes: the label at 11dp plus 16dp of padding, divided by
        // the width of one space at 13dp. For example, if the label measures 100px and 16dp is
        // 40px, the total is 140px; with a 7px space that gives 20 spaces.
        if (TextUtils.isEmpty(label)) return ""

        val paint = Paint()

        paint.textSize = Utility.dp2px(11).toFloat()

        val allWidth = paint.measureText(label)+ Utility.dp2px(16)

        paint.textSize = Utility.dp2px(13).toFloat()

        // The conversion truncates, so the spaces may fall just short of the full width.
        val spaceCount = (allWidth/paint.measureText(" ")).toInt()

        var result = ""

        kotlin.repeat(spaceCount){
            result+=" "
        }

        return result

    }

    /**
     * These views bind lazily on first use, after init has inflated the layout.
     */
    val momentStatus : TextView by bindView(R.id.media_status)
    val momentStatusInfo: TextView by bindView(R.id.media_status_info)
    val momentDate: TextView by bindView(R.id.momnet_date)
    val container: LinearLayout by bindView(R.id.comment_container)
}

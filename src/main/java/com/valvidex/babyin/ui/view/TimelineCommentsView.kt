/*
 * Shows a moment's comments as a column of clickable text lines, one TextView per comment.
 * Nicknames are coloured apart from the comment text. Clicking a line posts a CommentEvent
 * carrying the moment and that comment on the default EventBus.
 */
package com.valvidex.babyin.ui.view

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.valvidex.babyin.R
import com.valvidex.babyin.data.Moment
import com.valvidex.babyin.event.CommentEvent
import com.valvidex.babyin.util.Utility

import kotterknife.bindView

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.sdk25.coroutines.onClick

class TimelineCommentsView: RelativeLayout {

    constructor(context: Context): super(context){
        init()
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs){
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet, theme: Int): super(context, attributeSet, theme){
        init()
    }

    val container: LinearLayout by bindView(R.id.comment_container)

    private fun init(){
        LayoutInflater.from(context).inflate(R.layout.view_timeline_comments, this)
    }

    fun render(moment: Moment, isLast: Boolean){
        // Clearing first lets the view be rendered again for another moment without stacking old
        // lines.
        container.removeAllViews()
        // comments must be non-null here, or the !! throws.
        moment.comments!!.forEach {
            val c = it
            val element = TextView(context)
            // A plain comment reads "A  hello", and a reply reads "A 回复 B  hello", where B is the
            // replied-to comment's owner. A null nickname is concatenated as "null".
            if(it.related_comment == null) {
                element.text = Html.fromHtml("<font color=\"#dda8ff\">"+it.owner?.nickname + "</font>  <font color =\"#0b0b0b\">" + it.text+"</font>")
            }else{
                element.text = Html.fromHtml("<font color=\"#dda8ff\">"+it.owner?.nickname + " 回复 " + it.related_comment?.owner?.nickname+"</font>  <font color =\"#0b0b0b\">" + it.text+"</font>")
            }
            element.setTextColor(context.resources.getColor(R.color.font_dark))
            val param = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            param.topMargin = Utility.dp2px(4)
            container.addView(element, param)

            element.setBackgroundResource(R.drawable.selector_common_background)
            element.onClick {
                EventBus.getDefault().post(CommentEvent(moment, c))
            }
        }


        // Only the last item gets a 20dp bottom gap. The else branch sets the padding back to
        // zero, so a view rendered earlier as last does not keep the gap.
        if(isLast) setPadding(0, Utility.dp2px(0), 0, Utility.dp2px(20))
        else setPadding(0, Utility.dp2px(0), 0, Utility.dp2px(0))

    }

}

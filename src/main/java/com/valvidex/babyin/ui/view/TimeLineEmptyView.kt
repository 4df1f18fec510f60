/*
 * Builds an empty-timeline placeholder that inflates its own layout on construction, shows today's
 * day of month and month number, and opens PhotoSelectorActivity when the submit view is tapped.
 * Every constructor runs init, which inflates the layout and then calls render.
 */
package com.valvidex.babyin.ui.view

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.valvidex.babyin.R
import com.valvidex.babyin.ui.activity.PhotoSelectorActivity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotterknife.bindView

import org.jetbrains.anko.sdk25.coroutines.onClick

class TimeLineEmptyView : RelativeLayout {

    constructor(context: Context): super(context){
        init()
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs){
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet, theme: Int): super(context, attributeSet, theme){
        init()
    }

    val right: RelativeLayout by bindView(R.id.right)
    val day: TextView by bindView(R.id.day)
    val month: TextView by bindView(R.id.month)
    val submit: View by bindView(R.id.empty_submit)
    val root: View by bindView(R.id.timeline_media_container)

    var sdf = SimpleDateFormat("yyyy年MM月dd日 hh", Locale.getDefault())
    private fun init(){
        // Inflation must come before render, because the bindView properties look up their views
        // among this layout's children the first time they are read.
        LayoutInflater.from(context).inflate(R.layout.view_timeline_empty, this)
        render()
    }

    fun render(){
        val instance = Calendar.getInstance()
        day.text = instance.get(Calendar.DAY_OF_MONTH).toString()
        // Calendar.MONTH counts from zero, so January gives 0 and is shown as "1月".
        month.text = (instance.get(Calendar.MONTH) + 1).toString() + "月"
        submit.onClick {
            val intent = Intent(context, PhotoSelectorActivity::class.java)
            // The NEW_TASK flag lets startActivity work when the view's context is not an
            // Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

}

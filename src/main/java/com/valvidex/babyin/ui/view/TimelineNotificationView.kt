/*
 * Shows a banner with a user's avatar and a new-message count, and opens the notification screen
 * when tapped. init only inflates the layout, so render must be called before the views show any
 * data or respond to taps. A tap also stores totalCount against the current baby's id. The figure
 * recorded as seen is therefore totalCount, while count is only displayed.
 */
package com.valvidex.babyin.ui.view

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.valvidex.babyin.R
import com.valvidex.babyin.data.Baby
import com.valvidex.babyin.data.User
import com.valvidex.babyin.ui.activity.NotificationActivity
import com.valvidex.babyin.util.ImageDisplayer
import com.valvidex.babyin.util.Preferences

import kotterknife.bindView

import org.jetbrains.anko.sdk25.coroutines.onClick

class TimelineNotificationView : RelativeLayout {
    val avatar : SimpleDraweeView by bindView(R.id.avatar)
    val text: TextView by bindView(R.id.notification_text)

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.view_timeline_notification, this)
    }

    /**
     * A null user leaves the previously displayed avatar in place. count is shown as given, so 3
     * appears as "3" followed by the fixed suffix.
     */
    fun render(user: User?, count: Int, totalCount: Int) {
        if (user != null) {
            ImageDisplayer.displayImage(user.avatar_image_url, avatar)
        }

        text.text = "${count}" + "条新消息"

        // Opening the notifications marks the current total as seen
        onClick {
            context.startActivity(Intent(context, NotificationActivity::class.java))
            // The baby id is read at tap time, not at render time, so the total is stored for
            // whichever baby is current then.
            Preferences.getPreferences().setNotificationCount(Baby.getCurrentBaby()!!.id, totalCount)
        }
    }


}

/*
 * Renders one moment-notification row from the view_moment_notification layout. render fills in
 * the sender's avatar and nickname, the attached image, the text and a formatted creation time. It
 * then collapses or shows the row and installs a click handler. A notification without a moment is
 * hidden with zero height; otherwise the row wraps its content. Because a view can be rendered
 * again for another notification, each branch resets what an earlier call set.
 */
package com.valvidex.babyin.ui.view

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.github.mzule.activityrouter.router.Routers
import com.valvidex.babyin.MApplication
import com.valvidex.babyin.R
import com.valvidex.babyin.data.MomentNotification
import com.valvidex.babyin.util.ImageDisplayer
import com.valvidex.babyin.util.TimeUtils

import kotterknife.bindView

import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * 动态通知条目的View，没有关联动态时隐藏自身
 */
class MomentNotificationView(context: Context) : RelativeLayout(context) {
    /**
     * kotterknife binds these lazily on first access, so they may only be read after init has
     * inflated the layout into this view.
     */
    val nickname by bindView<TextView>(R.id.nickname)
    val content by bindView<TextView>(R.id.content)
    val time by bindView<TextView>(R.id.time)
    val avatar by bindView<SimpleDraweeView>(R.id.avatar)
    val image by bindView<SimpleDraweeView>(R.id.image)

    init {
        init()
    }

    private fun init() {
        // With this as the root, the inflated children are attached directly to this
        // RelativeLayout.
        LayoutInflater.from(context).inflate(R.layout.view_moment_notification, this)
    }

    fun render(notification: MomentNotification) {
        // Without a sender a reused view drops the previous sender's avatar and nickname.
        if (notification.sender != null) {
            ImageDisplayer.displayImage(notification.sender!!.avatar_image_url, avatar)
            nickname.text = notification.sender!!.nickname
        } else {
            avatar.setImageURI(null as String?)
            nickname.text = ""
        }
        ImageDisplayer.displayImage(notification.image_url, image)
        content.text = notification.text
        time.text = TimeUtils.format(notification.created_time)

        // A row with no moment is collapsed twice over: GONE, and a height of 0.
        if (notification.moment == null) {
            visibility = View.GONE
            // Params exist once a parent has attached the view or an earlier render set them, so
            // the height is changed in place.
            if (layoutParams != null) {
                val layoutParams = layoutParams
                layoutParams.height = 0
            } else {
                // Created as RecyclerView.LayoutParams at full width when the view has not been
                // attached yet.
                val layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
                setLayoutParams(layoutParams)
            }
        } else {
            visibility = View.VISIBLE
            if (layoutParams != null) {
                val layoutParams = layoutParams
                // LayoutParams here is RelativeLayout.LayoutParams, whose inherited WRAP_CONTENT
                // equals ViewGroup's.
                layoutParams.height = LayoutParams.WRAP_CONTENT
            } else {
                val layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setLayoutParams(layoutParams)
            }
        }

        // Each render replaces the previous listener, and the lambda captures this call's
        // notification.
        onClick {
            if (notification.moment != null) {
                // The moment's id takes priority; the comment's moment_id is used only when there
                // is no moment, and with neither the click does nothing.
                Routers.open(MApplication.application, "babyin://moment/" + notification.moment?.id)
            } else if (notification.comment != null) {
                Routers.open(MApplication.application, "babyin://moment/" + notification.comment?.moment_id)
            }
        }
    }
}

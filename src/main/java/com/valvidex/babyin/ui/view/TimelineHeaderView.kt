/*
 * Shows the current baby's timeline header: it inflates its layout, loads the avatar, sets a
 * default header image and a title built from the nickname, and wires the invite and avatar taps
 * to tracked screen launches. Every constructor runs init, which inflates before calling render
 * because the bound views are found among the inflated children. render does nothing when there is
 * no current baby, which leaves the header as the layout defines it. render is public, so it can
 * run again after the baby changes.
 */
package com.valvidex.babyin.ui.view

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.valvidex.babyin.R
import com.valvidex.babyin.data.Baby
import com.valvidex.babyin.ui.activity.CreateBabyActivity
import com.valvidex.babyin.ui.activity.InviteActivity
import com.valvidex.babyin.util.ImageDisplayer
import com.valvidex.babyin.util.TrackUtil
import com.valvidex.babyin.util.Utility

import kotterknife.bindView

import org.jetbrains.anko.sdk25.coroutines.onClick

class TimelineHeaderView : RelativeLayout {
    val headerImage: SimpleDraweeView by bindView(R.id.header_image)
    val avatar: SimpleDraweeView by bindView(R.id.avatar)
    val title : TextView by bindView(R.id.header_title)
    val inviteButton: ImageView by bindView(R.id.invite)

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
        // The layout is attached with this view as root, so the kotterknife bindings resolve
        // against its children; this must happen before render touches any bound view.
        LayoutInflater.from(context).inflate(R.layout.view_timeline_header, this)

        render()
    }

    fun render() {
        // The current baby is fetched again on each later line, and the !! calls rely on this
        // single null check.
        if(Baby.getCurrentBaby() != null) {
            ImageDisplayer.displayImage(Baby.getCurrentBaby()!!.avatar_image_url, Utility.dp2px(60), Utility.dp2px(60), avatar)
            headerImage.setImageResource(R.drawable.default_header)

            // Each render call replaces the previous click listener rather than adding another.
            inviteButton.onClick {
                TrackUtil.trackEvent("baby.timeline", "relative.invite.click")
                context.startActivity(Intent(context, InviteActivity::class.java))
            }
            // The title is the nickname followed directly by a fixed suffix, with no separator.
            title.text = Baby.getCurrentBaby()!!.nickname + "成长记录"
            // Tapping the avatar opens the baby editor
            avatar.onClick {
                TrackUtil.trackEvent("baby.timeline", "avatar.click")
                CreateBabyActivity.start(context, true)
            }
        }
    }

}

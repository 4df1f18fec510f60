/*
 * Renders one baby as a list row showing nickname, avatar, age and record count, and makes a tap
 * switch the current baby, open MainActivity, ask the timeline to refresh and report the visit to
 * the server. Call render after construction, so that the inflated views exist for the bound
 * fields.
 */
package com.valvidex.babyin.ui.view

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.valvidex.babyin.R
import com.valvidex.babyin.api.ApiErrorMessage
import com.valvidex.babyin.api.BaseApiListener
import com.valvidex.babyin.api.BabyAPI
import com.valvidex.babyin.api.RetrofitAdapter
import com.valvidex.babyin.data.Baby
import com.valvidex.babyin.event.RefreshTimeLineEvent
import com.valvidex.babyin.ui.activity.MainActivity
import com.valvidex.babyin.util.ImageDisplayer
import com.valvidex.babyin.util.TimeUtils
import com.valvidex.babyin.util.TrackUtil
import com.valvidex.babyin.util.Utility

import kotterknife.bindView

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.sdk25.coroutines.onClick

class BabyView : RelativeLayout {
    val nickname: TextView by bindView(R.id.nickname)
    val info: TextView by bindView(R.id.info)
    val avatar: SimpleDraweeView by bindView(R.id.avatar)
    /**
     * Only a Context constructor exists, so the row is built in code rather than inflated from
     * XML.
     */
    constructor(context: Context) : super(context) {
        init()
    }
    fun init() {
        LayoutInflater.from(context).inflate(R.layout.view_baby_item, this)
    }

    fun render(baby: Baby) {
        nickname.text = baby.nickname
        ImageDisplayer.displayImage(baby.avatar_image_url, Utility.dp2px(33), Utility.dp2px(33), avatar)
        // Each render call sets a new click listener on the whole row, replacing the previous one.
        onClick {
            TrackUtil.trackEvent("baby.list", "baby.click")
            Baby.setCurrentBaby(baby)
            val intent = Intent(context, MainActivity::class.java)
            context.startActivity(intent)
            EventBus.getDefault().post(RefreshTimeLineEvent())

            visit(baby)
        }
        val count = baby.moment_count
        // Age is current epoch seconds minus birthday, so birthday must be in seconds.
        info.text = "${TimeUtils.formatWithFull(System.currentTimeMillis() / 1000 - baby.birthday) }，共${count}条记录"
    }

    fun visit(baby: Baby) {
        // baby.id must be non-null, or !! throws when the row is tapped; both callbacks are empty,
        // so the visit result is ignored.
        RetrofitAdapter.getInstance().create(BabyAPI::class.java).visit(baby.id!!).enqueue(object : BaseApiListener<Void>() {
            override fun onApiSuccess(t: Void?) {

            }

            override fun onApiFailure(message: ApiErrorMessage?) {

            }
        })
    }

}

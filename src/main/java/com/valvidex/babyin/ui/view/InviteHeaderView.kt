/*
 * Header view with a father slot and a mother slot, each holding an avatar, a label and an invite
 * button. render scans the relation list and fills each slot from the first relation labelled "爸爸"
 * or "妈妈", and disables that slot's invite button. Later relations with the same label are
 * skipped. Both buttons then get click handlers that log a tracking event and post an
 * InviteDialogEvent on the default EventBus, so opening the dialog is left to whoever subscribes.
 */
package com.valvidex.babyin.ui.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.valvidex.babyin.R
import com.valvidex.babyin.data.Relation
import com.valvidex.babyin.event.InviteDialogEvent
import com.valvidex.babyin.util.ImageDisplayer
import com.valvidex.babyin.util.TrackUtil
import com.valvidex.babyin.util.Utility
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.sdk25.coroutines.onClick

class InviteHeaderView(context:Context):RelativeLayout(context) {
    /**
     * Views are bound lazily, so each lookup happens on first access, and that must come after
     * init() has inflated the layout into this view.
     */
    val btnInviteMother:View by bindView(R.id.btn_invite_mother)
    val btnInviteFather:View by bindView(R.id.btn_invite_father)
    val avatarMother:SimpleDraweeView by bindView(R.id.avatar_mother)
    val avatarFather:SimpleDraweeView by bindView(R.id.avatar_father)
    val textFather:TextView by bindView(R.id.text_father)
    val textMother:TextView by bindView(R.id.text_mother)
    init{
        init()
    }

    fun init(){
        LayoutInflater.from(context).inflate(R.layout.view_invite_header,this)

    }

    fun render(relations:List<Relation>){
        // These flags mark a slot as filled, so two "爸爸" entries render only the first one.
        var father=false
        var mother=false
        for(r in relations){
            if("爸爸"==r.relation && !father) {
                ImageDisplayer.displayImage(r.user?.avatar_image_url,Utility.dp2px(50),Utility.dp2px(50),avatarFather)
                textFather.text=r.user?.nickname+"(爸爸)"
                // Disabling the button marks this parent as already present in the family.
                btnInviteFather.isEnabled=false
                father=true
            } else if("妈妈"==r.relation && !mother){
                ImageDisplayer.displayImage(r.user?.avatar_image_url, Utility.dp2px(50), Utility.dp2px(50), avatarMother)
                textMother.text=r.user?.nickname+"(妈妈)"
                btnInviteMother.isEnabled=false

                mother=true
            }

        }
        // Both buttons post the same InviteDialogEvent and differ only in the tracking label.
        btnInviteMother.onClick {
            TrackUtil.trackEvent("relative.invite","invite.妈妈")
            EventBus.getDefault().post(InviteDialogEvent())
        }
        btnInviteFather.onClick {
            TrackUtil.trackEvent("relative.invite","invite.爸爸")
            EventBus.getDefault().post(InviteDialogEvent())
        }
    }


}

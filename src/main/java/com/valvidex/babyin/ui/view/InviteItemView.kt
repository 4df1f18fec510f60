/*
 * Row view for one family relation, drawn in one of two modes. render(Relation) shows a member who
 * has a user: the avatar when a URL exists, the nickname and a visit-count line, with the invite
 * button hidden. A relation with no user shows only its label. render(String?, Int?) shows an
 * unfilled slot with a resource avatar and a visible invite button, whose click posts an
 * InviteDialogEvent and logs a tracking event named after the relation.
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
import com.valvidex.babyin.util.TimeUtils
import com.valvidex.babyin.util.TrackUtil
import com.valvidex.babyin.util.Utility
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.sdk25.coroutines.onClick

class InviteItemView(context: Context):RelativeLayout(context) {
    /**
     * Resolved lazily on first access, after init() has inflated the layout.
     */
    val avatar : SimpleDraweeView by bindView(R.id.avatar)
    val nickname : TextView by bindView(R.id.nickname)
    val extraInfo :TextView by bindView(R.id.extra_info)
    val btnInvite :TextView by bindView(R.id.invite)
    init{
        init()
    }
    fun init(){
        LayoutInflater.from(context).inflate(R.layout.view_invite_item,this)
    }
    fun render(relation:Relation){
        if(relation.user!=null) {
            if(relation.user?.avatar_image_url!=null)
            {
                ImageDisplayer.displayImage(relation.user?.avatar_image_url, Utility.dp2px(33), Utility.dp2px(33), avatar)
            }

            // The text already in the view is kept and the user's nickname is appended after a
            // space, so existing "A" and nickname "B" give "A B".
            var existNickName=nickname.text.toString()
            nickname.text=existNickName+" "+relation.user?.nickname
            // A null visit_count shows as 0, so 3 visits give "来过3次 " followed by the formatted
            // last visit time.
            extraInfo.text = "来过" + (relation.visit_count ?: 0L).toString() + "次 " + TimeUtils.format(relation.last_visit_time)
            extraInfo.visibility=View.VISIBLE
            btnInvite.visibility=View.GONE
        }
        else{
            nickname.text=relation.relation
            extraInfo.visibility=View.GONE
        }
    }

    fun render(relation:String?,avatar:Int?){
        nickname.text=relation
        if(avatar!=null ){
            ImageDisplayer.displayImage("res:///" + avatar, this.avatar)
        }else{
            // fall back to the empty-family placeholder image
            ImageDisplayer.displayImage("res:///" + R.mipmap.icon_empty_family_rel,this.avatar)
        }
        btnInvite.onClick {
            EventBus.getDefault().post(InviteDialogEvent())
            // The tracking label is "invite." plus the relation string, so relation "X" logs
            // "invite.X".
            TrackUtil.trackEvent("relative.invite","invite."+relation)
        }
        btnInvite.visibility=View.VISIBLE
    }
}

/*
 * Shows a full-screen dialog for inviting others to follow the current baby. On construction it
 * inflates its layout and calls render, which sets the intro text and asks the API for an
 * invitation code. The WeChat, QQ and SMS buttons get click handlers only after that request
 * succeeds, so until then tapping them does nothing. All three share the same response url. A
 * failed request shows a toast only when the error carries a message, and tapping close or the
 * root view dismisses the dialog.
 */
package com.valvidex.babyin.ui.view

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import android.widget.Toast

import com.valvidex.babyin.R
import com.valvidex.babyin.api.ApiErrorMessage
import com.valvidex.babyin.api.BabyAPI
import com.valvidex.babyin.api.BaseApiListener
import com.valvidex.babyin.api.RetrofitAdapter
import com.valvidex.babyin.data.Baby
import com.valvidex.babyin.data.Invitation
import com.valvidex.babyin.util.Utility
import com.valvidex.babyin.util.share.QQClient
import com.valvidex.babyin.util.share.WeChatClient

import kotterknife.bindView

import org.jetbrains.anko.sdk25.coroutines.onClick

class InviteDialog(context: Activity) : Dialog(context) {
  // Declared before init so the delegates exist when render() runs
  val intro: TextView by bindView(R.id.intro)
  val code: TextView by bindView(R.id.text_code)
  val btnWechat: View by bindView(R.id.btn_wechat)
  val btnQQ: View by bindView(R.id.btn_qq)
  val btnSms: View by bindView(R.id.btn_sms)
  val close: View by bindView(R.id.close)
  val root : View by bindView(R.id.root)

  var activity: Activity = context

  init {
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    // Replaces the default window background with an empty drawable so that only the inflated
    // layout is drawn.
    window!!.setBackgroundDrawable(BitmapDrawable())
    val view = LayoutInflater.from(context).inflate(R.layout.view_dialog_invite, null)
    val width = Utility.getWidth()
    val height = Utility.getHeight()
    // The layout is inflated without a parent, so the size must be set here. The dialog takes the
    // width and height from Utility instead of wrapping its content.
    setContentView(view, ViewGroup.LayoutParams(width, height))
    setCanceledOnTouchOutside(true)
    setCancelable(true)
    render()
  }

  fun render() {
    // If Baby.current is null, string concatenation inserts the literal text null where the
    // nickname would appear.
    intro.text = Html.fromHtml("邀请亲友共同记录 <font color=\"#dda8ff\">" + Baby.current?.nickname + "</font> 的成长记录")

    var api = RetrofitAdapter.getInstance().create(BabyAPI::class.java)
    var invite = api.inviteCode(Baby.current?.id)
    invite.enqueue(object : BaseApiListener<Invitation>() {
      override fun onApiSuccess(response: Invitation?) {
        // When the response is null, the label shows null in place of the code.
        code.text = "邀请码：" + response?.code

        // These handlers close over this one response. Calling render again replaces them with
        // handlers for the newer response.
        btnWechat.onClick {
          var weChat = WeChatClient.getInstance(activity)
          weChat.shareUrl(response?.url, "我在宝贝小时光记录了 " + Baby.current?.nickname + " 的成长照片，你来关注一下吧", "", false)
        }

        btnQQ.onClick {
          var qq = QQClient.getInstance()
          qq.shareToQQ(activity, "我在宝贝小时光记录了 " + Baby.current?.nickname + " 的成长照片，你来关注一下吧", "", response?.url)
        }

        btnSms.onClick {
          val uri = Uri.parse("smsto:")
          val intentMessage = Intent(Intent.ACTION_SENDTO, uri)
          intentMessage.putExtra("sms_body", "我在宝贝小时光记录了 " + Baby.current?.nickname + " 的成长照片，你来关注一下吧 \n" + response?.url)
          // The start uses the dialog's context, which may not be an activity context, so the
          // intent is marked to start in a new task.
          intentMessage.flags = Intent.FLAG_ACTIVITY_NEW_TASK
          context.startActivity(intentMessage)
        }
      }

      override fun onApiFailure(error: ApiErrorMessage?) {
        if (error != null && !TextUtils.isEmpty(error.message)) {
          Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show()
        }
      }
    })

    close.onClick {
      dismiss()
    }

    // The root spans the whole dialog. Taps that no child view consumes dismiss it.
    root.onClick {
      dismiss()
    }
  }

  override fun show() {
    super.show()
  }
}

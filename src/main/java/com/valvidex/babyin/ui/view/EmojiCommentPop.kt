/*
 * Shows a small wrap-content popup holding an EmojiCommentView row and posts the tapped emoji as a
 * comment on one moment. setTargetMoment must be called before taps do anything; it binds every
 * emoji to that moment, and calling it again replaces those click handlers. The isSubmitting flag
 * lets only one request run at a time. Either outcome dismisses the popup, and only a successful,
 * non-null Comment is passed with its moment to fakeCommentListener.
 */
package com.valvidex.babyin.ui.view

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.PopupWindow

import com.valvidex.babyin.api.ApiErrorMessage
import com.valvidex.babyin.api.BaseApiListener
import com.valvidex.babyin.api.MomentAPI
import com.valvidex.babyin.api.RetrofitAdapter
import com.valvidex.babyin.data.Comment
import com.valvidex.babyin.data.Moment

import org.jetbrains.anko.sdk25.coroutines.onClick

class EmojiCommentPop(context: Context) : PopupWindow(context) {
    interface FakeCommentListener {
        fun onFakeComment(moment: Moment, comment: Comment)
    }

    var view : EmojiCommentView

    var isSubmitting = false
    var fakeCommentListener: FakeCommentListener? = null

    init {

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        setBackgroundDrawable(BitmapDrawable())

        view = EmojiCommentView(context)
        setContentView(view)
    }

    fun setTargetMoment(moment: Moment) {
        for (text in view.emojis) {
            text.onClick {
                // A tap while a request is in flight is ignored; both callbacks clear the flag so
                // later taps work again.
                if (!isSubmitting) {
                    isSubmitting = true
                    val api = RetrofitAdapter.getInstance().create(MomentAPI::class.java)
                    // The emoji's displayed text is sent as the comment body, so changing the text
                    // set in EmojiCommentView changes what is posted.
                    api.comment(moment.id, text.text.toString(), null).enqueue(object : BaseApiListener<Comment>() {
                        override fun onApiSuccess(t: Comment?) {
                            isSubmitting = false
                            // The popup is dismissed before the listener runs, so the listener
                            // sees it already closed.
                            dismiss()
                            if (fakeCommentListener != null && t != null) {
                                fakeCommentListener?.onFakeComment(moment, t)
                            }
                        }

                        override fun onApiFailure(e: ApiErrorMessage?) {
                            isSubmitting = false
                            dismiss()
                        }

                    })
                }
            }
        }
    }
}

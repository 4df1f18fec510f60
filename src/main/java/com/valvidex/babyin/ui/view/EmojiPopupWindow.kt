/*
 * Full-screen popup that hosts an EmojiSheet and turns the sheet's empty view into a tap-to-close
 * area.
 */
package com.valvidex.babyin.ui.view

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import org.jetbrains.anko.sdk25.coroutines.onClick

class EmojiPopupWindow(context: Context) : PopupWindow(context) {
    init {

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        setBackgroundDrawable(BitmapDrawable())

        val view = EmojiSheet(context)
        // The sheet never sets this visibility itself, so this popup is where the close area is
        // shown.
        view.empty.visibility = View.VISIBLE
        view.empty.onClick {
            dismiss()
        }

        setContentView(view)
    }
}

/*
 * A full-screen popup menu inflated from view_menu. A tap on the root view closes it. A tap on the
 * delete entry is handed to the listener passed to the constructor.
 */
package com.valvidex.babyin.ui.view

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.valvidex.babyin.R
import org.jetbrains.anko.sdk25.coroutines.onClick

class MenuPop (context: Context, val onDeleteClickListener : OnDeleteClickListener) : PopupWindow(context) {

    lateinit var delete : TextView
    lateinit var edit : TextView
    lateinit var root  :  View

    init {
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        // The popup is given a background drawable; older Android versions need one before a
        // PopupWindow reacts to outside touches or the back key.
        setBackgroundDrawable(BitmapDrawable())
        contentView = LayoutInflater.from(context).inflate(R.layout.view_menu,null)
        delete = contentView.findViewById<View>(R.id.delete) as TextView
        edit = contentView.findViewById<View>(R.id.edit) as TextView
        root = contentView.findViewById<View>(R.id.root) as View

        // The root fills the popup, which fills the screen, so a tap anywhere that reaches the
        // root closes the menu.
        root.onClick{
            dismiss()
        }
        // Delete does not dismiss the popup itself, so the listener must close it if needed.
        delete.onClick {
            onDeleteClickListener.onDelete()
        }
    }

    interface OnDeleteClickListener {
        fun onDelete()
    }

}

/*
 * A seven-column grid of emoji strings: a RecyclerView with a GridLayoutManager, backed by an
 * EmojiGridAdapter whose list setDatas swaps out.
 */
package com.valvidex.babyin.ui.view

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.widget.RelativeLayout

import com.valvidex.babyin.R
import com.valvidex.babyin.ui.adapter.EmojiGridAdapter

import kotterknife.bindView

class EmojiView : RelativeLayout {
    val grid by bindView<RecyclerView>(R.id.gridview)
    lateinit var layoutManager : GridLayoutManager
    var adapter = EmojiGridAdapter()

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.view_emoji_grid, this)
        // Seven cells per row, so for example 20 emojis take three rows, with six in the last one.
        layoutManager = GridLayoutManager(context, 7)
        grid.layoutManager = layoutManager
        grid.adapter = adapter
    }

    fun setDatas(list: ArrayList<String>) {
        // The adapter now holds the caller's list object, and a full refresh redraws every cell.
        adapter.datas = list
        adapter.notifyDataSetChanged()
    }
}

package com.valvidex.babyin.util

import android.content.Context
import android.support.v7.widget.LinearLayoutManager

/**
 * A vertical LinearLayoutManager; since recyclerview 23.2 it measures a wrap_content RecyclerView
 * by its rows itself.
 */
class WrapContentLinearLayoutManager(context: Context) : LinearLayoutManager(context)

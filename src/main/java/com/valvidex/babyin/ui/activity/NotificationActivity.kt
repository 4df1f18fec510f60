/*
 * Shows the current baby's notifications in a list that loads 20 at a time, using the number of
 * items already held as the offset. A scroll listener asks for the next page near the bottom. Two
 * flags gate those requests: inLoadingMore blocks overlapping requests, and isReachEnd stops
 * paging after an empty page. Opening the screen posts ClearNotificationEvent.
 */
package com.valvidex.babyin.ui.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.valvidex.babyin.R
import com.valvidex.babyin.api.ApiErrorMessage
import com.valvidex.babyin.api.BaseApiListener
import com.valvidex.babyin.api.NotificationAPI
import com.valvidex.babyin.api.RetrofitAdapter
import com.valvidex.babyin.data.Baby
import com.valvidex.babyin.data.MomentNotification
import com.valvidex.babyin.event.ClearNotificationEvent
import com.valvidex.babyin.ui.adapter.NotificationAdapter
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.sdk25.coroutines.onClick

class NotificationActivity : BaseActivity() {

    val recyclerView: RecyclerView by bindView(R.id.recycler_view)
    var isReachEnd = false
    var adapter = NotificationAdapter()
    lateinit var layoutManager: LinearLayoutManager

    var inLoadingMore = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)

        // loadDatas dereferences Baby.currentBaby with !!, so the screen closes before any request
        // when it is null.
        if (Baby.getCurrentBaby() == null) {
            finish()
            return
        }

        init()
        bindEvents()
        loadDatas()
        // Posted after the first page request has been queued, not after it completes.
        EventBus.getDefault().post(ClearNotificationEvent())
    }

    fun init() {
        layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
    }

    fun bindEvents() {
        back.onClick {
            finish()
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Until the first page arrives, scrolling never starts a load.
                if (adapter.datas.size == 0) return

                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                val totalItemCount = layoutManager.itemCount

                // Example: with 40 items, reaching visible position 35 (40 - 5) while scrolling
                // down (dy > 0) loads the next page.
                if (!isReachEnd && !inLoadingMore && lastVisibleItem >= totalItemCount - 5 && dy > 0) {
                    loadDatas()
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
        })
    }

    fun loadDatas() {
        // Set before the request so scroll events that arrive while it is in flight don't send
        // duplicates.
        inLoadingMore = true
        val api = RetrofitAdapter.getInstance().create(NotificationAPI::class.java)
        // The offset is the current item count, so after two full pages this asks for items 40
        // onward.
        api.notifications(Baby.getCurrentBaby()!!.id, adapter.datas.size, 20).enqueue(object : BaseApiListener<Array<MomentNotification>>() {
            override fun onApiSuccess(data: Array<MomentNotification>?) {
                inLoadingMore = false
                // A null or empty page marks the end, which stops further scroll-triggered loads.
                if (data != null && data.isNotEmpty()) {
                    adapter.datas.addAll(data.toMutableList())
                    adapter.notifyDataSetChanged()
                } else {
                    isReachEnd = true
                }
            }

            // Only the loading flag is cleared on failure, so the next qualifying scroll retries
            // the same offset.
            override fun onApiFailure(error: ApiErrorMessage?) {
                showToast(error)
                inLoadingMore = false
            }

        })
    }
}

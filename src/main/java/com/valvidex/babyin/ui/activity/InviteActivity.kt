/*
 * Lists the relatives who follow the current baby and opens an invite dialog on request. onCreate
 * sets the layout and wires the RecyclerView to an InviteAdapter with an InviteHeaderView header.
 * It then registers with EventBus and fetches the current baby's followers through BabyAPI,
 * handing them to the adapter. An InviteDialogEvent posted on the bus shows a single, lazily
 * created InviteDialog, and the bus registration is undone in onDestroy.
 */
package com.valvidex.babyin.ui.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.valvidex.babyin.R
import com.valvidex.babyin.api.ApiErrorMessage
import com.valvidex.babyin.api.BabyAPI
import com.valvidex.babyin.api.BaseApiListener
import com.valvidex.babyin.api.RetrofitAdapter
import com.valvidex.babyin.data.Baby
import com.valvidex.babyin.data.Relation
import com.valvidex.babyin.event.InviteDialogEvent
import com.valvidex.babyin.ui.adapter.InviteAdapter
import com.valvidex.babyin.ui.view.InviteDialog
import com.valvidex.babyin.ui.view.InviteHeaderView
import com.valvidex.babyin.util.TrackUtil
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.sdk25.coroutines.onClick

class InviteActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite)

        bindEvents()
        loadDatas()

        // pv is set by its initializer when the object is constructed, so it already holds its
        // value here.
        TrackUtil.trackEvent(pv, "view");
    }

    var dialog : InviteDialog? = null

    val recyclerView : RecyclerView by bindView(R.id.recycler_view)

    var layoutManager : LinearLayoutManager? = null

    var adapter : InviteAdapter = InviteAdapter()

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
    }

    /**
     * 统计用的页面标识
     */
    val pv = "relative.invite"

    fun bindEvents() {
        adapter.headerView = InviteHeaderView(this)
        layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager;
        recyclerView.adapter = adapter;

        // Pairs with unregister in onDestroy; even when loadDatas finishes the screen for lack of
        // a baby, the registration lasts until destroy.
        EventBus.getDefault().register(this);
    }

    fun loadDatas() {
        // Without a current baby there is nothing to fetch, so the screen closes at once.
        if(Baby.getCurrentBaby() == null) {
            finish()
        } else {
            val api = RetrofitAdapter.getInstance().create(BabyAPI::class.java)
            api.followed(Baby.getCurrentBaby()!!.id).enqueue(object : BaseApiListener<Array<Relation>>() {

                override fun onApiFailure(message: ApiErrorMessage?) {
                    showToast(message)
                }

                override fun onApiSuccess(t: Array<Relation>?) {
                    if (t != null) {
                        // Clears before adding, so a repeated load replaces the list instead of
                        // duplicating it; prepareDatas is called on the new list before the
                        // adapter is told to redraw.
                        adapter.babyRelations.clear()
                        adapter.babyRelations.addAll(t.toList())
                        adapter.prepareDatas()
                        adapter.notifyDataSetChanged()
                    }
                }
            })

            back.onClick {
                finish();
            }
        }
    }

    /**
     * Delivered on the main thread so the dialog can be shown directly; the finished check keeps a
     * dialog from opening on a closing activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onInviteDialogEvent(event: InviteDialogEvent) {
        if (!isFinished()) {
            // Created on the first event and reused for later ones.
            if (dialog == null) {
                dialog = InviteDialog(this)
            }

            dialog!!.show();
        }
    }
}

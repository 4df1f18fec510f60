/*
 * Shows the user's babies in a list that is fetched from BabyAPI on every resume and again after
 * the create-baby or invite-code screen returns RESULT_OK. When started with PARAM_IS_AUTO_JUMP
 * set to true, it forwards to MainActivity in one of two ways: right away if Baby.currentBaby is
 * already set, or after loading if exactly one baby comes back, which then becomes current. It
 * registers with EventBus in onCreate and unregisters in onDestroy, and closes itself when a
 * LogoutEvent arrives. Each button tap is tracked under the page name in pv before navigating.
 */
package com.valvidex.babyin.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.valvidex.babyin.R
import com.valvidex.babyin.api.ApiErrorMessage
import com.valvidex.babyin.api.BabyAPI
import com.valvidex.babyin.api.BaseApiListener
import com.valvidex.babyin.api.RetrofitAdapter
import com.valvidex.babyin.data.Baby
import com.valvidex.babyin.event.LogoutEvent
import com.valvidex.babyin.ui.adapter.BabyAdapter
import com.valvidex.babyin.util.TrackUtil
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.sdk25.coroutines.onClick

class BabyListActivity: BaseActivity() {
    companion object {
        /**
         * Intent extra key for a boolean; a missing extra reads as false.
         */
        val PARAM_IS_AUTO_JUMP = "PARAM_IS_AUTO_JUMP"
    }

    /**
     * Request codes that let onActivityResult tell which child screen returned.
     */
    val REQUEST_CREATE_BABY = 1001
    val REQUEST_INVITE_CODE = 1002

    val btnAddBaby: View by bindView(R.id.btn_add_baby)
    val btnInviteCode: View by bindView(R.id.btn_invite_code)
    val recyclerView: RecyclerView by bindView(R.id.recycler_view)
    val btnUser: View by bindView(R.id.btn_user)
    var adapter = BabyAdapter()
    val empty: View by bindView(R.id.empty)

    val pv: String = "baby.list"
    /**
     * Set from the intent in onCreate and cleared after the first jump, so the first load and later
     * reloads on each onResume do not open MainActivity again.
     */
    var isAutoJump = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_baby_list)

        EventBus.getDefault().register(this)

        isAutoJump = intent.getBooleanExtra(PARAM_IS_AUTO_JUMP, false)

        // If no baby is current yet, the jump decision waits until loadDatas sees the result.
        if (Baby.getCurrentBaby() != null && isAutoJump) {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            isAutoJump = false
        }

        TrackUtil.trackEvent(pv, "view")

        bindEvents()

    }

    fun bindEvents() {
        layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager

        recyclerView.adapter = adapter

        btnAddBaby.onClick {
            TrackUtil.trackEvent(pv, "baby.creat.click")
            val intent = Intent(this@BabyListActivity, CreateBabyActivity::class.java)
            startActivityForResult(intent, REQUEST_CREATE_BABY)
        }

        btnUser.onClick {
            TrackUtil.trackEvent(pv, "personal.click")
            val intent = Intent(this@BabyListActivity, UserActivity::class.java)
            startActivity(intent)
        }

        btnInviteCode.onClick {
            TrackUtil.trackEvent(pv, "code.input.click")
            val intent = Intent(this@BabyListActivity, InviteCodeActivity::class.java)
            startActivityForResult(intent, REQUEST_INVITE_CODE)
        }

        back.onClick {
            finish()
        }
    }

    var layoutManager: LinearLayoutManager? = null

    /**
     * Both request codes lead to the same reload, and cancelled results lead to none; onResume
     * reloads on return anyway.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CREATE_BABY && Activity.RESULT_OK == resultCode) {
            loadDatas()
        } else if (requestCode == REQUEST_INVITE_CODE && Activity.RESULT_OK == resultCode) {
            loadDatas()
        }
    }

    override fun onResume() {
        super.onResume()

        loadDatas()
    }

    /**
     * Each success replaces the adapter's whole list. A null or empty result clears the list and
     * shows the empty view, so stale rows never remain.
     */
    fun loadDatas() {
        val babyApi = RetrofitAdapter.getInstance().create(BabyAPI::class.java)
        babyApi.babies(0, 99).enqueue(object : BaseApiListener<Array<Baby>>() {
            override fun onApiSuccess(t: Array<Baby>?) {
                if (t != null && t.size > 0) {
                    empty.visibility = View.GONE

                    adapter.datas.clear()
                    adapter.datas.addAll(t.toMutableList())
                    adapter.notifyDataSetChanged()
                } else {
                    adapter.datas.clear()
                    adapter.notifyDataSetChanged()
                    empty.visibility = View.VISIBLE
                }

                // With exactly one baby, select it and open the main screen directly
                if (isAutoJump && t != null && t.size == 1) {
                    Baby.setCurrentBaby(t[0])
                    val intent = Intent(this@BabyListActivity, MainActivity::class.java)
                    startActivity(intent)
                    // Limits the jump to once per launch; for example, a later reload that returns
                    // one baby again does not reopen MainActivity.
                    isAutoJump = false
                }
            }

            // On failure the list and empty view stay as they were, and only a toast appears.
            override fun onApiFailure(message: ApiErrorMessage?) {
                showToast(message)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()

        // Matches the register call in onCreate, so no events reach a destroyed activity.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, so finish runs on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogout(event: LogoutEvent) {
        finish()
    }
}

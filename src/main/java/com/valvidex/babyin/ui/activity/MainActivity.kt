/*
 * Hosts one TimeLineFragment and forwards keyboard-show callbacks to it. It also passes an
 * "action" string from both the launching intent and later intents to Utility.parseTargetUrl. The
 * activity listens on the default EventBus from onCreate until onDestroy and finishes when a
 * LogoutEvent arrives.
 */
package com.valvidex.babyin.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.valvidex.babyin.R
import com.valvidex.babyin.event.LogoutEvent
import com.valvidex.babyin.ui.fragment.TimeLineFragment
import com.valvidex.babyin.util.Utility
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity() {

    var timeLineFragment: TimeLineFragment = TimeLineFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        EventBus.getDefault().register(this)

        // A recreated activity gets its timeline back from the saved state, and keeps that one.
        val restored = supportFragmentManager.findFragmentById(R.id.fragment_container) as TimeLineFragment?
        if (restored != null) {
            timeLineFragment = restored
        } else {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.add(R.id.fragment_container, timeLineFragment)
            // This commit goes through even after state has been saved, but the add is not kept if
            // that state is later restored.
            fragmentTransaction.commitAllowingStateLoss()
        }

        redirect(intent)
    }

    override fun onKeyboardShow() {
        timeLineFragment.onKeyboardShow()
    }

    override fun monitorKeyboard(): Boolean {
        return true
    }

    private fun redirect(intent: Intent) {
        try {
            // A missing or non-String extra makes this cast throw, and the empty catch turns that
            // into no redirect.
            val args = intent.getSerializableExtra("action") as String

            if (!TextUtils.isEmpty(args)) {
                Utility.parseTargetUrl(this, args)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Redirects using the intent passed in here, because getIntent still returns the original
     * launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        redirect(intent)
        super.onNewIntent(intent)
    }

    /**
     * MAIN delivers the event on the UI thread whatever thread posted it, so finish runs safely
     * from here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogout(event: LogoutEvent) {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}

/*
 * Shows the splash layout, then after two seconds a Handler opens LoginActivity and finishes this
 * screen. The debut image is visible only when ChannelUtil reports the "qihu" channel.
 */
package com.valvidex.babyin.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView

import com.valvidex.babyin.R
import com.valvidex.babyin.util.ChannelUtil

import kotterknife.bindView

class SplashActivity: BaseActivity() {

    val debut by bindView<ImageView>(R.id.debut);
    /**
     * Holds the pending opening of the login screen, dropped when the user leaves the splash.
     */
    val handler = Handler()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash);
        handler.postDelayed(object : Runnable{
            override fun run() {
                val intent = Intent(this@SplashActivity, LoginActivity::class.java);
                startActivity(intent);
                finish();
            }

        } ,2000);

        if (ChannelUtil.getChannel().equals("qihu")) {
            debut.visibility = View.VISIBLE;
        } else {
            // GONE rather than INVISIBLE, so the image takes no layout space on other channels.
            debut.visibility = View.GONE;
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }
}

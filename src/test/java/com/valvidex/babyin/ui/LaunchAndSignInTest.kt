package com.valvidex.babyin.ui

import android.os.Looper
import com.valvidex.babyin.AppTest
import com.valvidex.babyin.ui.activity.LoginActivity
import com.valvidex.babyin.ui.activity.SplashActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchAndSignInTest : AppTest() {

    @Test
    fun launcherShowsSplashThenLoginAfterTwoSeconds() {
        val splash = start(SplashActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertTrue(shadowOf(splash).nextStartedActivity == null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        next(splash, LoginActivity::class.java)
        assertTrue(splash.isFinishing)
    }
}

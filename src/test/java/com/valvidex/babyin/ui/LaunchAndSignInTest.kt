package com.valvidex.babyin.ui

import android.os.Looper
import com.valvidex.babyin.AppTest
import com.valvidex.babyin.ui.activity.LoginActivity
import com.valvidex.babyin.ui.activity.SplashActivity
import com.valvidex.babyin.StandInServer
import com.valvidex.babyin.data.User
import com.valvidex.babyin.ui.activity.UserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowToast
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

    @Test
    fun newUserSignsInWithTheSmsCodeAndGoesToTheProfileInFirstTimeMode() {
        val login = start(LoginActivity::class.java)
        login.phone.setText("1380013800")
        click(login.btnSendCode)
        assertEquals("手机号码格式错误", ShadowToast.getTextOfLatestToast())

        val mobile = "13800000001"
        login.phone.setText(mobile)
        click(login.btnSendCode)
        waitForToast("验证码已发送")
        assertFalse(login.btnSendCode.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("56s", text(login.btnSendCode))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals("重新获取", text(login.btnSendCode))
        assertTrue(login.btnSendCode.isEnabled)

        click(login.btnLogin)
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast())
        waitUntil("the SMS code") { StandInServer.smsCodes[mobile] != null }
        login.smsCode.setText(StandInServer.smsCodes[mobile])
        click(login.btnLogin)
        waitUntil("login") { login.isFinishing }

        assertEquals(mobile, User.getCurrent()!!.nickname)
        val profile = next(login, UserActivity::class.java)
        assertTrue(profile.intent.getBooleanExtra(UserActivity.PARAM_IS_FIRST, false))
    }
}

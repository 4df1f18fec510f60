/*
 * Robolectric tests of the app's entry path: the splash delay, sign-in with an SMS code on
 * LoginActivity and RegisterActivity, and the screen each one opens next. Each test moves the main
 * looper by hand with idleFor, so timers and countdowns advance only when the test says so. Server
 * replies are awaited with waitUntil and waitForToast instead. Whether a user and a current baby
 * were stored beforehand through signIn and currentBaby decides where login leads: on to the baby
 * list and timeline, to the profile in first-time mode, or nowhere.
 */
package com.valvidex.babyin.ui

import android.os.Looper
import com.valvidex.babyin.AppTest
import com.valvidex.babyin.ui.activity.LoginActivity
import com.valvidex.babyin.ui.activity.SplashActivity
import com.valvidex.babyin.StandInServer
import com.valvidex.babyin.api.RetrofitAdapter
import com.valvidex.babyin.data.Baby
import com.valvidex.babyin.ui.activity.MainActivity
import com.valvidex.babyin.api.UserAPI
import com.valvidex.babyin.data.User
import com.valvidex.babyin.ui.activity.BabyListActivity
import com.valvidex.babyin.ui.activity.RegisterActivity
import com.valvidex.babyin.ui.activity.UserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
        // 1.9 s keeps the clock just short of the two-second splash delay, so nothing may have
        // started yet. The next 0.2 s crosses that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertTrue(shadowOf(splash).nextStartedActivity == null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        next(splash, LoginActivity::class.java)
        // The splash must also finish itself once it has started login.
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aSignedInUserGoesOnToTheBabyListAndWithAChosenBabyToTheTimeline() {
        signIn("13800000004")
        // With a user signed in and a current baby stored, launch passes through login and the
        // baby list straight to MainActivity.
        currentBaby("豆豆", "妈妈", Baby.GENDER_BOY, 1500000000)
        val splash = start(SplashActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val login = next(splash, LoginActivity::class.java)
        val list = next(login, BabyListActivity::class.java)
        next(list, MainActivity::class.java)
        // The baby list still loads its babies from the server after forwarding. The check below
        // shows that this load starts no second screen.
        waitUntil("the list from the server") { list.adapter.datas.size == 1 }
        assertNull(shadowOf(list).nextStartedActivity)
    }

    @Test
    fun newUserSignsInWithTheSmsCodeAndGoesToTheProfileInFirstTimeMode() {
        val login = start(LoginActivity::class.java)
        // Ten digits is one short of a mobile number, so the format toast appears and no code is
        // requested.
        login.phone.setText("1380013800")
        click(login.btnSendCode)
        assertEquals("手机号码格式错误", ShadowToast.getTextOfLatestToast())

        val mobile = "13800000001"
        login.phone.setText(mobile)
        click(login.btnSendCode)
        // The button is disabled as soon as the request goes out, before the server's toast
        // arrives.
        assertFalse(login.btnSendCode.isEnabled)
        waitForToast("验证码已发送")
        assertFalse(login.btnSendCode.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // After three seconds of looper time the label reads 56s, and it drops by one for each
        // further second.
        assertEquals("56s", text(login.btnSendCode))
        // Another 60 s is well past the end of the count, so the button shows its retry label and
        // is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals("重新获取", text(login.btnSendCode))
        assertTrue(login.btnSendCode.isEnabled)

        // A login with an empty code field is rejected on the phone with a toast.
        click(login.btnLogin)
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast())
        waitUntil("the SMS code") { StandInServer.smsCodes[mobile] != null }
        login.smsCode.setText(StandInServer.smsCodes[mobile])
        click(login.btnLogin)
        waitUntil("login") { login.isFinishing }

        // A new user's nickname defaults to the mobile number, and the profile opens with
        // PARAM_IS_FIRST set.
        assertEquals(mobile, User.getCurrent()!!.nickname)
        val profile = next(login, UserActivity::class.java)
        assertTrue(profile.intent.getBooleanExtra(UserActivity.PARAM_IS_FIRST, false))
    }

    @Test
    fun aWrongCodeShowsTheServersMessageAndAReturningUserGoesToTheBabyList() {
        val mobile = "13800000002"
        signIn(mobile)
        // Sets a nickname on the server and then logs out locally, so this account signs in again
        // as a returning user.
        RetrofitAdapter.getInstance().create(UserAPI::class.java).updateUser("老用户", null).execute()
        User.logout()

        val login = start(LoginActivity::class.java)
        login.phone.setText(mobile)
        click(login.btnSendCode)
        waitForToast("验证码已发送")
        waitUntil("the SMS code") { StandInServer.smsCodes[mobile] != null }
        val code = StandInServer.smsCodes[mobile]!!
        // Chooses a six-digit code that is sure to differ from the real one, whichever that is.
        login.smsCode.setText(if (code == "000000") "111111" else "000000")
        click(login.btnLogin)
        waitForToast("验证码错误或已过期")
        // The server's message is shown as a toast, and the screen stays open for another try.
        assertFalse(login.isFinishing)

        login.smsCode.setText(code)
        click(login.btnLogin)
        waitUntil("login") { login.isFinishing }
        next(login, BabyListActivity::class.java)
    }

    @Test
    fun registerLabelTogglesBetweenSignUpAndSignIn() {
        val login = start(LoginActivity::class.java)
        click(login.btnRegister)
        // The two labels swap on each click, so the second click restores the first pair.
        assertEquals("· 登录 ·", text(login.btnRegister))
        assertEquals("注册", text(login.textLogin))
        click(login.btnRegister)
        assertEquals("· 注册账号 ·", text(login.btnRegister))
        assertEquals("登录", text(login.textLogin))
    }

    @Test
    fun registerScreenSignsInOpensTheBabyListAndClosesLogin() {
        val login = start(LoginActivity::class.java)
        // Login stays open underneath the register screen, so the test can check that registering
        // closes it too.
        val register = start(RegisterActivity::class.java)
        val mobile = "13800000003"
        register.phone.setText(mobile)
        click(register.btnSendCode)
        waitForToast("验证已发送")
        // as when the server asks for 90 seconds: the count outlasts one run of the timer
        register.countDown = 90
        // 70 s is past a 60-second count but short of 90, so the button must still be disabled.
        // The next 30 s passes 90.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70))
        assertFalse(register.btnSendCode.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals("重新获取", text(register.btnSendCode))
        assertTrue(register.btnSendCode.isEnabled)
        waitUntil("the SMS code") { StandInServer.smsCodes[mobile] != null }
        register.smsCode.setText(StandInServer.smsCodes[mobile])
        click(register.btnLogin)
        waitUntil("login") { register.isFinishing }
        assertEquals(mobile, User.getCurrent()!!.nickname)
        next(register, BabyListActivity::class.java)
        // Registering finishes the login screen underneath as well as itself.
        assertTrue(login.isFinishing)
    }
}

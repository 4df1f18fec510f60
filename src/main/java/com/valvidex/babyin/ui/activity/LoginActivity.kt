/*
 * Runs phone-number plus SMS-code sign-in. A user already stored in User is sent straight to
 * BabyListActivity; otherwise the screen waits for input. A send-code click checks the number,
 * asks for a code and starts a countdown that relabels the send button until it can be pressed
 * again. Only after that click does the login button get its handler. doLogin posts the number and
 * code, saves the returned user and opens UserActivity or BabyListActivity. The timer and the
 * mutable pv tracking key are shared by all handlers, and EventBus registration in onCreate is
 * paired with unregistration in onDestroy.
 */
package com.valvidex.babyin.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.valvidex.babyin.R
import com.valvidex.babyin.api.ApiErrorMessage
import com.valvidex.babyin.api.BaseApiListener
import com.valvidex.babyin.api.RetrofitAdapter
import com.valvidex.babyin.api.UserAPI
import com.valvidex.babyin.data.Baby
import com.valvidex.babyin.data.SmsCode
import com.valvidex.babyin.data.User
import com.valvidex.babyin.event.FinishLoginEvent
import com.valvidex.babyin.util.TrackUtil

import java.util.regex.Pattern

import kotterknife.bindView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.sdk25.coroutines.onClick

class LoginActivity : BaseActivity() {
    val phone: EditText by bindView(R.id.phone_input)
    val smsCode: EditText by bindView(R.id.sms_code)
    val btnSendCode: TextView by bindView(R.id.btn_send_sms_code)
    val btnLogin: View by bindView(R.id.login)
    val textLogin: TextView by bindView(R.id.btn_login)
    val btnRegister: TextView by bindView(R.id.register)

    /**
     * Each flag makes its input-tracking event fire only once per activity instance, on the first
     * key event in that field.
     */
    var inputCode = false;
    var inputPhone = false;


    /**
     * Used with matches(), so the whole string must be a 1 followed by exactly ten digits, eleven
     * characters in all; spaces or a leading plus sign fail.
     */
    var chinaP = Pattern.compile("1[\\d]{10}")
    var countDown = 60
    /**
     * The 100-second span only bounds the ticks, and runs again while countDown is left. The
     * visible count comes from countDown, and the timer cancels itself when that reaches zero.
     * Example: countDown 3 shows "2s", then "1s", then restores the label and re-enables the button.
     */
    val timer = object : CountDownTimer(100000, 1000) {
        override fun onFinish() {
            if (countDown > 0) start()
        }

        override fun onTick(millisUntilFinished: Long) {
            countDown--
            if (countDown <= 0) {
                btnSendCode.text = "重新获取"
                btnSendCode.setEnabled(true)
                cancel()
            } else
                btnSendCode.text = countDown.toString() + "s"
        }
    }

    /**
     * Tracking key for every event. The register toggle flips it, so later events are logged under
     * whichever mode is current.
     */
    var pv = "app.SignIn"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        bindEvents()

        EventBus.getDefault().register(this);
        // Both logged-in branches open BabyListActivity with auto-jump and close this screen,
        // whether or not a current baby exists; only a signed-out visitor records the view event.
        if (User.getCurrent() != null && Baby.getCurrentBaby() != null) {
            val intent = Intent(this, BabyListActivity::class.java)  // 已有宝宝自动跳过宝宝列表页
            intent.putExtra(BabyListActivity.PARAM_IS_AUTO_JUMP, true)
            startActivity(intent)
            this@LoginActivity.finish()
        } else if (User.getCurrent() != null && Baby.getCurrentBaby() == null) {
            val intent = Intent(this, BabyListActivity::class.java)
            intent.putExtra(BabyListActivity.PARAM_IS_AUTO_JUMP, true)
            startActivity(intent)
            this@LoginActivity.finish()
        } else {
            TrackUtil.trackEvent(pv, "view")
        }

    }

    fun bindEvents() {
        btnSendCode.onClick {
            TrackUtil.trackEvent(pv, "verification.click")
            val mobile = phone.text.toString()
            if (!checkMobile(mobile)) {
                showToast("手机号码格式错误")
            } else {
                // Disabled until the server answers, so repeated taps send no further requests
                btnSendCode.setEnabled(false)
                RetrofitAdapter.getInstance().create(UserAPI::class.java).smsLoginCode(mobile).enqueue(object : BaseApiListener<SmsCode>() {
                    override fun onApiSuccess(t: SmsCode?) {
                        showToast("验证码已发送")
                        btnSendCode.setEnabled(false)
                        // The server-supplied countdown wins; a null body falls back to 60
                        // seconds.
                        countDown = t?.countdown ?: 60
                        timer.start()
                    }

                    override fun onApiFailure(message: ApiErrorMessage?) {
                        showToast(message)
                        btnSendCode.setEnabled(true)
                    }
                })

                // Set here, so the login button does nothing until a valid number has triggered a
                // code request; each later send replaces the handler.
                btnLogin.onClick {
                    doLogin()
                }
            }
        }

        btnRegister.onClick {
            // Compares against the exact label text, so the two strings here must stay identical
            // for the toggle to keep alternating.
            if (btnRegister.text == "· 注册账号 ·") {
                btnRegister.text = "· 登录 ·"
                pv = "app.SignUp"
            } else {
                btnRegister.text = "· 注册账号 ·"
                pv = "app.SignIn"
            }

            if (textLogin.text == "登录") {
                textLogin.text = "注册"
            } else {
                textLogin.text = "登录"
            }
        }

        smsCode.setOnKeyListener { view, keyCode, event ->
            if (!inputCode) {
                TrackUtil.trackEvent(pv, "verification.input")
                inputCode = true
            }
            var isEnterKey = false

            // Returns true only for Enter key-up, consuming it; every other key reaches the field
            // normally.
            if (event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                doLogin()
                isEnterKey = true
            }
            isEnterKey
        }

        phone.setOnKeyListener { view, keyCode, event ->
            if (!inputPhone) {
                TrackUtil.trackEvent(pv, "phone.input")
                inputPhone = true
            }
            // Always false, so this listener only observes and never blocks typing.
            false
        }
    }

    fun checkMobile(mobile: String): Boolean {
        return chinaP.matcher(mobile).matches()
    }

    /**
     * Cancelling here stops ticks from touching the button after any finish path, including the
     * event-driven one.
     */
    override fun finish() {
        super.finish()
        timer.cancel()
    }

    /**
     * Lets another screen close this one by posting FinishLoginEvent; delivery is on the main
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginFinish(event: FinishLoginEvent) {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
        EventBus.getDefault().unregister(this);
    }

    /**
     * Rechecks the number and rejects an empty code before calling the server; a failure only
     * shows the server message and leaves the form unchanged.
     */
    fun doLogin() {
        TrackUtil.trackEvent(pv, "submit.click")
        val mobile = phone.text.toString()
        val code = smsCode.text.toString()
        if (!checkMobile(mobile)) {
            showToast("手机号码格式错误")
        } else if (TextUtils.isEmpty(code)) {
            showToast("验证码不能为空")
        } else {
            // On success the user is stored before navigating so the next screen can read it. A
            // user with no avatar URL whose nickname equals the typed number counts as new and
            // gets UserActivity with the first-time flag.
            RetrofitAdapter.getInstance().create(UserAPI::class.java).login(mobile, code).enqueue(object : BaseApiListener<User>() {
                override fun onApiSuccess(user: User?) {
                    showToast("登录成功")
                    User.setCurrent(user)
                    timer.cancel()
                    // 新用户跳转到我的页面，老用户跳转到宝宝列表
                    if (TextUtils.isEmpty(user?.avatar_image_url) && mobile.equals(user?.nickname)) {
                        val intent = Intent(this@LoginActivity, UserActivity::class.java)
                        intent.putExtra(UserActivity.PARAM_IS_FIRST, true)
                        startActivity(intent)
                    } else {
                        val intent = Intent(this@LoginActivity, BabyListActivity::class.java)
                        intent.putExtra(BabyListActivity.PARAM_IS_AUTO_JUMP, true) // 已有宝宝自动跳过宝宝列表页
                        startActivity(intent)
                    }
                    // Runs on both routes, and through the override it also cancels the timer.
                    this@LoginActivity.finish()
                }

                override fun onApiFailure(message: ApiErrorMessage?) {
                    showToast(message)
                }
            })
        }
    }
}

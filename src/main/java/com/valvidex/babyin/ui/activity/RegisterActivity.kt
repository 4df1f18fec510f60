/*
 * Runs phone-number login by SMS code. Tapping the send button checks the number, requests a code
 * and starts a countdown on that button. The same tap attaches the login handler, which sends the
 * number and code; on success it stores the user and opens the baby list. Users already stored
 * skip this screen in onCreate. Every finish stops the timer and posts a FinishLoginEvent on the
 * default EventBus.
 */
package com.valvidex.babyin.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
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

import java.util.regex.Pattern

import kotterknife.bindView

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.sdk25.coroutines.onClick

class RegisterActivity : BaseActivity() {


    val phone by bindView<EditText>(R.id.phone_input);
    val smsCode by bindView<EditText>(R.id.sms_code);
    val btnSendCode by bindView<TextView>(R.id.btn_send_sms_code);
    val btnLogin by bindView<View>(R.id.login);
    /**
     * Used with matches(), so the whole input must be 11 digits starting with 1; a 10-digit string
     * or a leading 2 fails.
     */
    var chinaP = Pattern.compile("1[\\d]{10}");
    /**
     * Seconds shown on the send button, set from the server reply before each timer start.
     */
    var countDown = 60;

    /**
     * Ticks every second for up to 61 seconds, and again while countDown is left; onTick counts
     * countDown down itself instead of reading the remaining millis.
     */
    val timer = object : CountDownTimer(61000, 1000) {
        override fun onFinish() {
            if (countDown > 0) start()
        }

        override fun onTick(p0: Long) {

            countDown--;
            // With countDown 60, ticks show 59s down to 1s, and the 60th tick restores the button
            // and cancels the timer.
            if (countDown <= 0) {
                // reset CountDown
                btnSendCode.setText("重新获取")
                btnSendCode.setEnabled(true)
                cancel();
            } else {
                btnSendCode.setText("" + countDown + "s");
            }
        }

    };

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register);
        // Handlers are bound before the redirect check, so they exist even if the activity
        // finishes at once.
        bindEvents();


        // A stored user with a selected baby goes to MainActivity; a user without one goes to
        // BabyListActivity; no user keeps the form.
        if (User.getCurrent() != null && Baby.getCurrentBaby() != null) {
            startActivity(Intent(this, MainActivity::class.java));
            finish();
        } else if (User.getCurrent() != null && Baby.getCurrentBaby() == null) {
            startActivity(Intent(this, BabyListActivity::class.java));
            finish();
        }

    }

    fun bindEvents() {
        btnSendCode.onClick {

            val mobile = phone.text.toString();
            if (!checkMobile(mobile)) {
                showToast("手机号码格式错误");
                return@onClick;
            } else {
                // Disabled until the server answers, so repeated taps send no further requests
                btnSendCode.setEnabled(false);
            }

            RetrofitAdapter.getInstance().create(UserAPI::class.java).smsLoginCode(mobile).enqueue(object : BaseApiListener<SmsCode>() {
                override fun onApiSuccess(smsCode: SmsCode?) {
                    showToast("验证已发送");
                    btnSendCode.setEnabled(false);
                    if (smsCode != null) {
                        countDown = smsCode.countdown;
                    } else {
                        countDown = 60;
                    }
                    timer.start();
                }

                override fun onApiFailure(error: ApiErrorMessage?) {
                    showToast(error);
                    btnSendCode.setEnabled(true);
                }

            });

            // Attached only inside the send-code click after the number passed validation; each
            // such click sets it again.
            btnLogin.onClick {
                val mobile = phone.text.toString();
                val code = smsCode.text.toString();
                if (!checkMobile(mobile)) {
                    showToast("手机号码格式错误");
                    return@onClick;
                }
                if (TextUtils.isEmpty(code)) {
                    showToast("验证码不能为空");
                    return@onClick;
                }

                RetrofitAdapter.getInstance().create(UserAPI::class.java).login(mobile, code).enqueue(object : BaseApiListener<User>() {
                    override fun onApiSuccess(user: User?) {
                        showToast("登录成功");
                        // Stored before finish so later screens see the logged-in user.
                        User.setCurrent(user)
                        timer.cancel();
                        val intent = Intent(this@RegisterActivity, BabyListActivity::class.java)
                        startActivity(intent);
                        finish();
                    }

                    override fun onApiFailure(error: ApiErrorMessage?) {
                        showToast(error);
                    }
                })
            }

        }
    }

    fun checkMobile(mobile: String): Boolean {
        return chinaP.matcher(mobile).matches();
    }

    /**
     * Cancelling here stops ticks from updating the button after the screen closes.
     */
    override fun finish() {
        super.finish()
        timer.cancel();

        EventBus.getDefault().post(FinishLoginEvent());
    }

    override fun onDestroy() {
        super.onDestroy()
        timer.cancel();
    }

}

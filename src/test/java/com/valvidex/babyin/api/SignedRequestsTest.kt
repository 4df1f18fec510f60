/*
 * Checks how BaseApiListener turns server refusals into an ApiErrorMessage. The cases are a
 * request whose form is replaced on the network, an error body delivered under status 200, and a
 * token the server has logged out, whose message must reach the screen as a toast.
 */
package com.valvidex.babyin.api

import com.valvidex.babyin.AppTest
import com.valvidex.babyin.data.SmsCode
import com.valvidex.babyin.ui.activity.BabyListActivity
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(RobolectricTestRunner::class)
class SignedRequestsTest : AppTest() {

    /** What the app's listener makes of [mobile]'s code request when the network does [network]. */
    private fun refusal(mobile: String, network: Interceptor): ApiErrorMessage {
        val app = RetrofitAdapter.getInstance()
        // The copied client keeps the app's own setup, and a network interceptor runs last, so it
        // rewrites the request just as the app finished it.
        val client = (app.callFactory() as OkHttpClient).newBuilder().addNetworkInterceptor(network).build()
        val api = Retrofit.Builder().baseUrl(app.baseUrl()).client(client)
                .addConverterFactory(GsonConverterFactory.create()).build().create(UserAPI::class.java)
        var refused: ApiErrorMessage? = null
        api.smsLoginCode(mobile).enqueue(object : BaseApiListener<SmsCode>() {
            override fun onApiSuccess(response: SmsCode?) {}
            override fun onApiFailure(response: ApiErrorMessage) { refused = response }
        })
        // Answers are delivered on the main thread, so the listener runs only while waitUntil
        // idles the looper.
        waitUntil("the answer") { refused != null }
        return refused!!
    }

    @Test
    fun aParameterChangedAfterSigningIsRefusedAndTheMessageReachesTheListener() {
        // Whatever the network changes after the app signed the request
        val refused = refusal("13800000998") { chain ->
            chain.proceed(chain.request().newBuilder().post(FormBody.Builder().add("mobile", "13800000999").build()).build())
        }
        assertEquals(401, refused.code)
        assertEquals("签名错误", refused.message)
    }

    @Test
    fun aRefusalUnderASuccessfulStatusKeepsTheServersMessage() {
        // The server refuses a ten-digit number; with the status rewritten to 200, only the body
        // can tell the listener that the call failed.
        val refused = refusal("1380000099") { chain -> chain.proceed(chain.request()).newBuilder().code(200).build() }
        assertEquals(200, refused.code)
        assertEquals("手机号码格式错误", refused.message)
    }

    @Test
    fun aSignedOutTokenIsRefusedAndTheScreenShowsTheServersMessage() {
        signIn("13800000997")
        // Only the server forgets the token: the app still holds the signed-in user, so the next
        // screen sends the dead token.
        RetrofitAdapter.getInstance().create(UserAPI::class.java).logout().execute()
        start(BabyListActivity::class.java)
        waitForToast("登录已失效，请重新登录")
    }
}

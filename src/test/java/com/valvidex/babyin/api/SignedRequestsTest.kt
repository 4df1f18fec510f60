package com.valvidex.babyin.api

import com.valvidex.babyin.AppTest
import com.valvidex.babyin.data.SmsCode
import com.valvidex.babyin.ui.activity.BabyListActivity
import okhttp3.FormBody
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(RobolectricTestRunner::class)
class SignedRequestsTest : AppTest() {

    @Test
    fun aParameterChangedAfterSigningIsRefusedAndTheMessageReachesTheListener() {
        val app = RetrofitAdapter.getInstance()
        // Whatever the network changes after the app signed the request
        val client = (app.callFactory() as OkHttpClient).newBuilder().addNetworkInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().post(FormBody.Builder().add("mobile", "13800000999").build()).build())
        }.build()
        val api = Retrofit.Builder().baseUrl(app.baseUrl()).client(client)
                .addConverterFactory(GsonConverterFactory.create()).build().create(UserAPI::class.java)
        var refused: ApiErrorMessage? = null
        api.smsLoginCode("13800000998").enqueue(object : BaseApiListener<SmsCode>() {
            override fun onApiSuccess(response: SmsCode?) {}
            override fun onApiFailure(response: ApiErrorMessage) { refused = response }
        })
        waitUntil("the answer") { refused != null }
        assertEquals(401, refused!!.code)
        assertEquals("签名错误", refused!!.message)
    }

    @Test
    fun aSignedOutTokenIsRefusedAndTheScreenShowsTheServersMessage() {
        signIn("13800000997")
        RetrofitAdapter.getInstance().create(UserAPI::class.java).logout().execute()
        start(BabyListActivity::class.java)
        waitForToast("登录已失效，请重新登录")
    }
}

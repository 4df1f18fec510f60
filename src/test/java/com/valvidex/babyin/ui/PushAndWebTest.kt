/*
 * Robolectric tests of push messages, device binding and the in-app web page. pushService builds
 * the push intent service the app registered and calls its callbacks directly. A payload's action
 * and message become a single notification, and tapping it opens MainActivity, which moves on to
 * WebActivity for a web address or to MomentDetailActivity for a moment route. A client-id
 * callback binds the device on the server and stores the id and the device in Preferences. The web
 * tests drive the WebView's clients through shadows to see which hosts get the api-key and
 * device-key headers and how Back walks the history.
 */
package com.valvidex.babyin.ui

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.PushManager
import com.igexin.sdk.message.GTTransmitMessage
import com.valvidex.babyin.AppTest
import com.valvidex.babyin.R
import com.valvidex.babyin.api.MomentAPI
import com.valvidex.babyin.api.RetrofitAdapter
import com.valvidex.babyin.data.Baby
import com.valvidex.babyin.data.Device
import com.valvidex.babyin.ui.activity.MainActivity
import com.valvidex.babyin.ui.activity.MomentDetailActivity
import com.valvidex.babyin.ui.activity.WebActivity
import com.valvidex.babyin.util.ChannelUtil
import com.valvidex.babyin.util.DeviceUtils
import com.valvidex.babyin.util.JSONUtil
import com.valvidex.babyin.util.Preferences
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class PushAndWebTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    /** The push service's part: it brings up the service the app registered and calls it. */
    @Suppress("UNCHECKED_CAST")
    private fun pushService(): GTIntentService = Robolectric.buildService(
            PushManager.getInstance().pushIntentService as Class<GTIntentService>).create().get()

    /**
     * The payload is JSON with action and message fields, passed as bytes. Values go in unescaped,
     * so the test strings contain no quotes.
     */
    private fun push(action: String, message: String) = pushService().onReceiveMessageData(app,
            GTTransmitMessage().apply { payload = """{"action": "$action", "message": "$message"}""".toByteArray() })

    private fun onlyNotification(): Notification {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() fails unless the pushes left exactly one notification.
        return shadowOf(manager).allNotifications.single()
    }

    private fun shownText(notification: Notification) =
            text(notification.contentView.apply(app, FrameLayout(app)).findViewById<android.view.View>(R.id.text)!!)

    /** The user taps the notification; the system sends its intent. */
    private fun tap(notification: Notification): Intent {
        // Sends the PendingIntent, then runs the looper so the started activity is recorded.
        notification.contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        return intent
    }

    private fun signInWithBaby(mobile: String): Baby {
        signIn(mobile)
        return currentBaby("小米", "爸爸", Baby.GENDER_GIRL, 1500000000)
    }

    private fun webView(web: WebActivity) = web.findViewById(R.id.webview) as WebView

    /** The page's link tapped: the WebView asks its client. */
    private fun follow(view: WebView, url: String): Map<String, String> {
        // true means the app handles the link itself and loads it with its own headers. Those
        // headers are returned.
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, url))
        assertEquals(url, shadowOf(view).lastLoadedUrl)
        return shadowOf(view).lastAdditionalHttpHeaders
    }

    @Test
    fun pushedMessageShowsANotificationThatOpensTheTimelineAndTheWebPage() {
        signInWithBaby("13800018001")
        push("https://kidsweb.example/events/7", "宝宝活动开始了")
        val notification = onlyNotification()
        assertEquals("宝宝活动开始了", shownText(notification))

        // Started with the tapped intent, MainActivity passes a web action on to WebActivity.
        val main = start(MainActivity::class.java, tap(notification))
        val web = next(main, WebActivity::class.java)
        assertEquals("https://kidsweb.example/events/7", shadowOf(webView(web)).lastLoadedUrl)
    }

    @Test
    fun newerPushReplacesTheNotificationAndItsRouteOpensTheMomentFromTheOpenTimeline() {
        val baby = signInWithBaby("13800018002")
        val moment = RetrofitAdapter.getInstance().create(MomentAPI::class.java).postMoment(baby.id,
                1500000000, "第一次走路", """[{"type": 1, "key": "images/walk.jpg"}]""").execute().body()!!.data
        // An already running MainActivity, which later receives the push route through newIntent.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()

        push("https://kidsweb.example/old", "旧消息")
        // The second push replaces the first, so a single notification shows the newer text.
        push("babyin://moment/${moment.id}", "有人评论了你的动态")
        val notification = onlyNotification()
        assertEquals("有人评论了你的动态", shownText(notification))
        val intent = tap(notification)
        // SINGLE_TOP: the system hands the intent to the open timeline
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)
        controller.newIntent(intent)

        val detail = next(controller.get(), MomentDetailActivity::class.java)
        // The detail screen loads the moment from the server by its id.
        waitUntil("the moment") { detail.moment != null }
        assertEquals("第一次走路", detail.moment!!.description)
        assertFalse(detail.isFinishing)
    }

    @Test
    fun clientIdBindsTheDeviceOnTheServerOnceAndIsKept() {
        // Requests are counted from what is written to System.err, so stderr is copied while it is
        // also passed through.
        val err = System.err
        val copy = ByteArrayOutputStream()
        // Counts lines with a POST to the devices path. It is synchronized because writes may come
        // from other threads.
        fun binds() = synchronized(copy) { Regex("\"POST /api/v1/devices ").findAll(copy.toString("UTF-8")).count() }
        System.setErr(PrintStream(object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
            override fun write(b: ByteArray, off: Int, len: Int) {
                err.write(b, off, len)
                synchronized(copy) { copy.write(b, off, len) }
            }
        }, true, "UTF-8"))
        try {
            pushService().onReceiveClientId(app, "client-a")
            // Waits for a stored device and exactly one bind.
            waitUntil("the bound device") { Preferences.getPreferences().device != "" && binds() == 1 }
            pushService().onReceiveClientId(app, "client-b")
            // Gives a second bind up to one second to show up, and the wait ends either way.
            val end = System.currentTimeMillis() + 1000
            waitUntil("a second bind") { binds() > 1 || System.currentTimeMillis() > end }
        } finally {
            // Restores stderr even if a wait fails.
            System.setErr(err)
        }
        // Only the first client id caused a bind.
        assertEquals(1, binds())
        // the newest id is stored whatever the bind did
        assertEquals("client-b", Preferences.getPreferences().getuiClientId)
        // the device as the server returned it
        val bound = JSONUtil.toObject(Preferences.getPreferences().device, Device::class.java)
        // The stored device still carries the first id, because the second id did not bind again.
        assertEquals("client-a", bound.getui_client_id)
        assertEquals(DeviceUtils.getDeviceId(app), bound.device_key)
        assertEquals("client-a", Device.current.getui_client_id)
    }

    @Test
    fun aBindThatFailedIsTriedAgainWithTheNextClientId() {
        val online = RetrofitAdapter.getInstance()
        val retrofit = RetrofitAdapter::class.java.getDeclaredField("retrofit").apply { isAccessible = true }
        retrofit.set(null, online.newBuilder().client((online.callFactory() as OkHttpClient).newBuilder()
                .addInterceptor { throw IOException("no network") }.build()).build())
        pushService().onReceiveClientId(app, "client-a")
        // After a failed bind no client id is stored, so the next id is bound again.
        waitUntil("the failed bind") { Preferences.getPreferences().getuiClientId == null }

        retrofit.set(null, online)
        pushService().onReceiveClientId(app, "client-b")
        waitUntil("the bound device") { Preferences.getPreferences().device != "" }
        // With the original Retrofit back in place, the second id binds.
        assertEquals("client-b", Device.current.getui_client_id)
        assertEquals("client-b", Preferences.getPreferences().getuiClientId)
    }

    @Test
    fun webPageSendsTheKeysToKidswebAndBackStepsThroughHistoryBeforeClosing() {
        WebActivity.start(app, "https://kidsweb.example/news")
        val intent = shadowOf(app).nextStartedActivity
        // Started from the application context, so the intent carries NEW_TASK.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val web = start(WebActivity::class.java, intent)
        val view = webView(web)
        // The two headers that the key host receives.
        val keys = mapOf("api-key" to ChannelUtil.getAPIKEY(), "device-key" to DeviceUtils.getDeviceId(app))
        assertEquals("https://kidsweb.example/news", shadowOf(view).lastLoadedUrl)
        assertEquals(keys, shadowOf(view).lastAdditionalHttpHeaders)
        // the WebView engine's part: each page loaded enters its history
        shadowOf(view).pushEntryToHistory("https://kidsweb.example/news")
        // A link to a subdomain of the key host is loaded with the same headers.
        assertEquals(keys, follow(view, "https://m.kidsweb.example/story/1"))
        shadowOf(view).pushEntryToHistory("https://m.kidsweb.example/story/1")

        // the page's file input, and the user cancels the picker: the page hears of it
        var picked: Array<Uri>? = arrayOf()
        // Returning true means the page's file input opens the app's picker. The callback gets
        // null when the picker is cancelled.
        assertTrue(shadowOf(view).webChromeClient.onShowFileChooser(view, ValueCallback { picked = it }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }))
        shadowOf(web).receiveResult(shadowOf(web).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked)

        // With two history entries, the first Back returns to the news page. At the first entry,
        // Back closes the screen.
        web.onBackPressed()
        assertEquals("https://kidsweb.example/news", view.url)
        assertFalse(web.isFinishing)
        web.onBackPressed()
        assertTrue(web.isFinishing)
    }

    @Test
    fun otherHostsGetNoKeysWhetherOpenedOrFollowed() {
        WebActivity.start(app, "https://www.example.org/")
        val web = start(WebActivity::class.java, shadowOf(app).nextStartedActivity)
        val view = webView(web)
        assertEquals("https://www.example.org/", shadowOf(view).lastLoadedUrl)
        assertTrue(shadowOf(view).lastAdditionalHttpHeaders.isEmpty())
        // Hosts that merely contain the key host's name, as an extra label or as part of a longer
        // name, get no headers.
        for (url in listOf("https://kidsweb.example.evil.org/", "https://evilkidsweb.example/")) {
            assertTrue(url, follow(view, url).isEmpty())
        }
        // A deeper subdomain over plain http on another port still gets both headers.
        assertEquals(2, follow(view, "http://a.b.kidsweb.example:8080/x").size)
    }
}

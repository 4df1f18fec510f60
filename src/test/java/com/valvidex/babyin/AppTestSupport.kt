package com.valvidex.babyin

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.valvidex.babyin.api.ApiResponse
import com.valvidex.babyin.api.BabyAPI
import com.valvidex.babyin.api.RetrofitAdapter
import com.valvidex.babyin.api.UserAPI
import com.valvidex.babyin.data.Baby
import com.valvidex.babyin.data.User
import com.valvidex.babyin.util.Preferences
import com.valvidex.babyin.util.QiniuUtil
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import retrofit2.Call
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The stand-in server of stubs/, started once for the test JVM; RetrofitAdapter and QiniuUtil
 * reach it through the babyin.server property. The SMS codes it prints are kept by mobile.
 */
object StandInServer {
    private const val KEY = "babyin.server"

    val url: String
        @Synchronized get() = System.getProperty(KEY) ?: start()

    @Suppress("UNCHECKED_CAST")
    val smsCodes: MutableMap<String, String>
        get() = System.getProperties().getOrPut("babyin.smsCodes") { ConcurrentHashMap<String, String>() } as MutableMap<String, String>

    private fun start(): String {
        val port = ServerSocket(0).use { it.localPort }
        val script = File(System.getProperty("babyin.root", ".."), "stubs/server.py")
        val process = ProcessBuilder("python3", script.path, port.toString()).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val ready = CountDownLatch(1)
        val codes = smsCodes
        thread(isDaemon = true) {
            process.inputStream.bufferedReader().forEachLine { line -> System.err.println("SERVER " + line)
                if (line.contains("listening")) ready.countDown()
                Regex("(1\\d{10})\\D+(\\d{6})").find(line)?.let { codes[it.groupValues[1]] = it.groupValues[2] }
            }
        }
        check(ready.await(20, TimeUnit.SECONDS)) { "the stand-in server did not start" }
        val url = "http://127.0.0.1:$port/"
        System.setProperty(KEY, url)
        return url
    }
}

/** What every app test shares: the server, a fresh app state, and waiting on the main looper. */
abstract class AppTest {

    @Before
    fun resetApp() {
        StandInServer.url
        // The app keeps these in statics, which outlive one test's application
        User.user = null
        Baby.current = null
        QiniuUtil.schema = null
        for ((type, field) in listOf(Preferences::class.java to "sPreferences",
                RetrofitAdapter::class.java to "retrofit", EventBus::class.java to "defaultInstance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Runs the main looper until the condition holds (server answers arrive on other threads). */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 20000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) {
                throw AssertionError("timed out waiting for $what; last toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The data of a call answered with success. */
    fun <T> data(call: Call<ApiResponse<T>>): T = call.execute().body()!!.data

    /** A baby created on the server through the app's own BabyAPI, made the current one. */
    fun currentBaby(nickname: String, relation: String, gender: Int, birthday: Long): Baby =
            data(RetrofitAdapter.getInstance().create(BabyAPI::class.java).createBaby(nickname, relation, gender, birthday, null))
                    .also { Baby.setCurrentBaby(it) }

    /** Signs [mobile] in through the app's own UserAPI with the code the server printed. */
    fun signIn(mobile: String): User {
        val api = RetrofitAdapter.getInstance().create(UserAPI::class.java)
        StandInServer.smsCodes.remove(mobile)
        assertTrue(api.smsLoginCode(mobile).execute().isSuccessful)
        waitUntil("the SMS code") { StandInServer.smsCodes[mobile] != null }
        val user = data(api.login(mobile, StandInServer.smsCodes[mobile]))
        User.setCurrent(user)
        return user
    }

    private val controllers = HashMap<Activity, ActivityController<*>>()

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T {
        val controller = if (intent == null) Robolectric.buildActivity(type) else Robolectric.buildActivity(type, intent)
        return controller.setup().get().also { controllers[it] = controller }
    }

    /** The activity that [from] started last, brought up as the system would: [from] is paused under it. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing started from $from")
        assertEquals(type.name, intent.component?.className)
        controllers[from]?.pause()
        return start(type, intent)
    }

    fun waitForToast(text: String) = waitUntil("toast $text") { ShadowToast.showedToast(text) }

    fun click(view: View) {
        assert(view.performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun text(view: View) = (view as TextView).text.toString()
}

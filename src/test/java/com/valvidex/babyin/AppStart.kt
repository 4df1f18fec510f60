/*
 * Launches the app from SplashActivity under Robolectric and lets two seconds of main-looper time
 * pass for its delayed work. It then follows each activity the current screen starts until a
 * screen starts nothing, and saves a PNG of that last screen.
 */
package com.valvidex.babyin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.valvidex.babyin.ui.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start (README): the app from its launcher under Robolectric, against the stand-in server,
 * on to the screen it reaches; that screen is written to app/target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {

    @Test
    fun start() {
        var screen: Activity = start(SplashActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        while (true) {
            // nextStartedActivity takes the intent off the queue, so each start is followed once
            // and the loop ends at the first screen that starts nothing.
            val intent = shadowOf(screen).nextStartedActivity ?: break
            screen = start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val view = screen.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        // PNG is lossless, so the quality of 100 has no effect; the path is relative to the test's
        // working directory.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The app reached ${screen.javaClass.simpleName}; its screen is in ${file.absolutePath}")
    }
}

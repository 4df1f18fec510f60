package com.valvidex.babyin

import com.facebook.soloader.SoLoader

/**
 * The Robolectric host's part, before the app's own onCreate: SoLoader's test mode, since
 * Robolectric gives no native library dir (see BUILD-NOTES), and a phone's VM name, by which
 * Retrofit and OkHttp pick their Android platform (answers on the main thread, as on a phone).
 */
class TestMApplication : MApplication() {
    override fun onCreate() {
        System.setProperty("java.vm.name", "Dalvik")
        SoLoader.setInTestMode()
        super.onCreate()
    }
}

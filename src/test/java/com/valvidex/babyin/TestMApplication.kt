package com.valvidex.babyin

import com.facebook.soloader.SoLoader

/**
 * The Robolectric host's part: SoLoader's test mode before the app's own onCreate, since
 * Robolectric gives no native library dir (see BUILD-NOTES).
 */
class TestMApplication : MApplication() {
    override fun onCreate() {
        SoLoader.setInTestMode()
        super.onCreate()
    }
}

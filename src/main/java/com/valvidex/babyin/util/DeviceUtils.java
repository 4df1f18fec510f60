package com.valvidex.babyin.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceUtils {

    /**
     * A random UUID made on the first call and kept in Preferences from then on.
     */
    public static synchronized String getDeviceId(Context context) {
        String uuid = Preferences.getPreferences().getUUID();
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            Preferences.getPreferences().setUUID(uuid);
        }
        return uuid;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getCPUArch() {
        return Build.CPU_ABI;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Translucent status bars exist from KitKat (API 19).
     */
    public static boolean isSupportTranslucentStatusBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}

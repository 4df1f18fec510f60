/*
 * Wraps one private SharedPreferences file holding device, user, baby, referrer,
 * notification-count and client-id values. Access goes through a lazily created, process-wide
 * instance built on the application context. Every setter writes with apply, so the value reaches
 * disk asynchronously while later reads in the process already see it.
 */
package com.valvidex.babyin.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvidex.babyin.MApplication;

import org.jetbrains.annotations.Nullable;

public class Preferences {
    public static final String PREFERENCES_FILE_USER = "babyin.user";
    public static final String DEVICE = "DEVICE";
    public static final String DEVICE_UPDATE_TIME = "DEVICE_UPDATE_TIME";
    public static final String UUID = "UUID";
    public static final String REFERERKEY = "REFERERKEY";
    public static final String USER = "USER";
    public static final String BABY = "BABY";
    public static final String NOTIFICATION_COUNT = "NOTIFICATION_COUNT";
    public static final String GETUI_CLIENT_ID = "GETUI_CLIENT_ID";
    private static Preferences sPreferences;
    private final SharedPreferences mUserSharedPreferences;

    private Preferences(Context context) {
        mUserSharedPreferences = context.getSharedPreferences(PREFERENCES_FILE_USER, Context.MODE_PRIVATE);
    }

    /**
     * synchronized keeps two threads from building two instances. MApplication.application must
     * already be set, because the constructor opens the preferences file from it.
     */
    public synchronized static Preferences getPreferences() {
        if (sPreferences == null) {
            sPreferences = new Preferences(MApplication.application);
        }
        return sPreferences;
    }

    public void saveDevice(@Nullable String device) {
        mUserSharedPreferences.edit().putString(DEVICE, device).apply();
    }

    public void saveDeviceUpdateTime(long updateTime) {
        mUserSharedPreferences.edit().putLong(DEVICE_UPDATE_TIME, updateTime).apply();
    }

    @Nullable
    public String getDevice() {
        // Defaults differ by key: most strings fall back to an empty string, getRefererkey falls
        // back to babyin, and getGetuiClientId falls back to null.
        return mUserSharedPreferences.getString(DEVICE, "");
    }

    public void setUUID(String uuid) {
        mUserSharedPreferences.edit().putString(UUID, uuid).apply();
    }

    public String getUUID() {
        return mUserSharedPreferences.getString(UUID, "");
    }

    public String getRefererkey() {
        return mUserSharedPreferences.getString(REFERERKEY, "babyin");
    }

    public void setRefererkey(String refererkey) {
        mUserSharedPreferences.edit().putString(REFERERKEY, refererkey).apply();
    }

    @Nullable
    public String getUser() {
        return mUserSharedPreferences.getString(USER, "");
    }

    @Nullable
    public void saveUser(String string) {
        mUserSharedPreferences.edit().putString(USER, string).apply();
    }

    @Nullable
    public String getBaby() {
        return mUserSharedPreferences.getString(BABY, "");
    }

    @Nullable
    public void saveBaby(String baby) {
        mUserSharedPreferences.edit().putString(BABY, baby).apply();
    }

    @Nullable
    public int getNotificationCount(String babyid) {
        // Counts are kept per baby under NOTIFICATION_COUNT_ plus the id, so babyid 42 uses the
        // key NOTIFICATION_COUNT_42. An id never set reads as 0.
        return mUserSharedPreferences.getInt(NOTIFICATION_COUNT + "_" + babyid, 0);
    }

    @Nullable
    public void setNotificationCount(String babyid, int count) {
        mUserSharedPreferences.edit().putInt(NOTIFICATION_COUNT + "_" + babyid, count).apply();
    }

    @Nullable
    public String getGetuiClientId() {
        return mUserSharedPreferences.getString(GETUI_CLIENT_ID, null);
    }

    @Nullable
    public void setGetuiClientId(String clientId) {
        mUserSharedPreferences.edit().putString(GETUI_CLIENT_ID, clientId).apply();
    }

}

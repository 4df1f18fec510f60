/*
 * Works out the distribution channel the app was packaged for and caches it in memory and in the
 * default shared preferences, tagged with the app's version code. getChannel tries the memory
 * value first, then the preference value if it was saved under the current version code, then an
 * entry name inside the installed APK, and finally the caller's default. Only an APK hit is
 * written back to preferences. The class also exposes fixed key strings and a channel-to-resource
 * lookup.
 */
package com.valvidex.babyin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.valvidex.babyin.MApplication;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ChannelUtil {

    private static final String CHANNEL_KEY = "cztchannel";
    private static final String CHANNEL_VERSION_KEY = "cztchannel_version";

    public final static String API_KEY = "YOUR_API_KEY";
    public final static String API_SECRET = "YOUR_API_SECRET";

    public final static String UMENG_APP_KEY = "YOUR_UMENG_APP_KEY";
    public static HashMap<String, Integer> UNION_DEBUT = new HashMap<String, Integer>();

    /**
     * Process-wide cache filled by the first getChannel call. Once it holds a value, even the
     * first caller's default, later defaultChannel arguments are ignored.
     */
    private static String mChannel;

    public static String getChannel() {
        return getChannel(MApplication.application, "qihu");
    }

    public static String getChannel(Context context) {
        return getChannel(context, "qihu");
    }

    public static String getChannel(Context context, String defaultChannel) {
        String channel = defaultChannel;
        if (!TextUtils.isEmpty(mChannel)) {
            channel = mChannel;
        } else {
            // A saved value counts only if it was stored under the current version code, so after
            // an update that changes the version code the APK is scanned again.
            mChannel = getChannelBySharedPreferences(context);
            if (!TextUtils.isEmpty(mChannel)) {
                channel = mChannel;
            } else {
                mChannel = getChannelFromApk(context,
                        ChannelUtil.CHANNEL_KEY);
                if (!TextUtils.isEmpty(mChannel)) {
                    channel = mChannel;
                    saveChannelBySharedPreferences(context, mChannel);
                } else {
                    // Caching the default stops the APK from being scanned on every call, but it
                    // fixes that default for the rest of the process.
                    mChannel = channel;
                }
            }
        }
        return channel;
    }

    // Reads the channel from a META-INF entry named "<key>_<channel>" inside the installed APK
    private static String getChannelFromApk(Context context,
                                            String channelKey) {
        ApplicationInfo appinfo = context.getApplicationInfo();
        String sourceDir = appinfo.sourceDir;

        channelKey = "META-INF/" + channelKey;
        String ret = "";
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                String entryName = entry.getName();
                // The first entry whose name starts with the prefix wins, so the zip entry order
                // decides when several match.
                if (entryName.startsWith(channelKey)) {
                    ret = entryName;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Takes everything after the first underscore. An entry META-INF/cztchannel_abc gives abc,
        // and META-INF/cztchannel_a_b gives a_b. With no matching entry, or no underscore, the
        // split has one part and the result is empty.
        String[] split = ret.split("_");
        String channel = "";
        if (split != null && split.length >= 2) {
            channel = ret.substring(split[0].length() + 1);
        }
        return channel;
    }

    private static void saveChannelBySharedPreferences(Context context,
                                                       String channel) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CHANNEL_KEY, channel);
        // Stores the version code next to the channel so that getChannelBySharedPreferences can
        // discard the channel after the app version changes.
        editor.putInt(CHANNEL_VERSION_KEY, getVersionCode(context));
        editor.apply();
    }

    private static String getChannelBySharedPreferences(Context context) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        String channel = "";

        int currentVersionCode = getVersionCode(context);
        if (currentVersionCode == -1) {
            return channel;
        }
        int versionCodeSaved = sp.getInt(CHANNEL_VERSION_KEY, -1);
        if (versionCodeSaved == -1) {
            return channel;
        }

        if (currentVersionCode != versionCodeSaved) {
            return channel;
        }
        return sp.getString(CHANNEL_KEY, "");

    }

    private static int getVersionCode(Context context) {
        int currentVersionCode = 1;
        try {
            currentVersionCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // -1 marks an unknown version, which getChannelBySharedPreferences treats as no saved
            // channel.
            currentVersionCode = -1;
        }
        return currentVersionCode;
    }


    public static String getAPIKEY() {
        return API_KEY;
    }

    public static String getAPISECRET() {
        return API_SECRET;
    }

    public static String getUmengAppKey() {
        return UMENG_APP_KEY;
    }

    public static int getDebutResource() {
        String channel = getChannel();
        Integer res = UNION_DEBUT.get(channel);
        // Returns -1 when the current channel has no entry in UNION_DEBUT.
        return (res == null) ? -1 : res;
    }

}

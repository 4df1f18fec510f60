/*
 * Static helpers for screens: a connectivity check, dispatch of a link to its route or to
 * WebActivity, a timed lock against repeated taps, and sizes from the display metrics of
 * MApplication.application. That field must already have been set by its onCreate before these
 * helpers are called.
 */
package com.valvidex.babyin.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.github.mzule.activityrouter.router.Routers;
import com.valvidex.babyin.MApplication;
import com.valvidex.babyin.ui.activity.WebActivity;

public class Utility {

    /**
     * True while a network is connected.
     */
    public static boolean isWifiOk(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and the lack of an active network both give null, which counts as not
        // connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Opens a babyin:// url through its route and an http(s) url in WebActivity.
     */
    public static void parseTargetUrl(Activity activity, String url) {
        // Urls of any other scheme are ignored without a message.
        if (url.startsWith("babyin://")) {
            Routers.open(activity, url);
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            WebActivity.Companion.start(activity, url);
        }
    }

    public static void disableFor1Second(View view) {
        disableFor(view, 1000);
    }

    public static void disableFor2Seconds(View view) {
        disableFor(view, 2000);
    }

    /**
     * A Runnable posted to the view enables it again, so taps made within millis of the first one
     * do nothing.
     */
    private static void disableFor(final View view, long millis) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override public void run() {
                view.setEnabled(true);
            }
        }, millis);
    }

    public static int dp2px(int dp) {
        float density = MApplication.application.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: 3 dp at density 1.5 is 4.5 + 0.5 = 5
        // px.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Screen width in pixels.
     */
    public static int getWidth() {
        return MApplication.application.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Screen height in pixels.
     */
    public static int getHeight() {
        return MApplication.application.getResources().getDisplayMetrics().heightPixels;
    }
}

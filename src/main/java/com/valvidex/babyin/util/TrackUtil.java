/*
 * Sends Google Analytics app views and events through EasyTracker, labelling each with the app
 * version and page joined by a slash. A static current page is set by the calls that take a page
 * name. The no-page trackPageView and trackEvent reuse it, so they report against whichever page
 * was named last.
 */
package com.valvidex.babyin.util;

import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.valvidex.babyin.MApplication;

public class TrackUtil {

    private static String versionName;
    private static String currentPage;

    /**
     * Single switch for sending; it returns true, so every guarded call sends.
     */
    static boolean isRecord() {
        // 在此修改是否记录日志 为 true时，记录日志
        return true;
    }

    public static void trackPageView(String pageView) {
        if (isRecord()) {
            setCurrentPage(pageView);
            // The &cd field sets the screen name on the shared tracker, so it also applies to hits
            // sent after this one.
            getGATracker().set("&cd", getAppVersion() + "/" + pageView);
            getGATracker().send(MapBuilder.createAppView().build());
        }
    }


    public static void trackPageView() {


        if (getCurrentPage() != null) {
            if (isRecord()) {
                Log.d(TrackUtil.class.getSimpleName(),getCurrentPage());
                getGATracker().set("&cd", getAppVersion() + "/" + getCurrentPage());
                getGATracker().send(MapBuilder.createAppView().build());
            }
        }

    }

    /**
     * 手动传入当前的页面名称
     *
     * @param pageView
     * @param eventName
     * @param eventLabel
     * @param eventValue
     */
    public static void trackEvent(String pageView, String eventName, String eventLabel, long eventValue) {
        if (isRecord()) {
            setCurrentPage(pageView);
            Log.d(TrackUtil.class.getSimpleName(),getAppVersion() + " : " + getCurrentPage() + " : " + eventName+ ":"+eventLabel+":"+eventValue);
            getGATracker().send(
                    MapBuilder.createEvent(getAppVersion() + "/" + pageView, eventName, eventLabel, eventValue).build());
        }
    }


    /**
     * 此方法需要先调用setCurrentPage方法
     *
     * @param eventName
     */
    public static void trackEvent(String eventName) {
        if (isRecord()) {
            // Without a current page, the event is only logged and never sent.
            if (getCurrentPage() == null) {
                Log.d(TrackUtil.class.getSimpleName(),getCurrentPage() + " : " + eventName);
            } else {
                Log.d(TrackUtil.class.getSimpleName(),getAppVersion() + " : " + getCurrentPage() + " : " + eventName);
                getGATracker().send(MapBuilder.createEvent(getAppVersion() + "/" + getCurrentPage(), eventName, null, null).build());
            }

        }
    }

    /**
     * @param pageView
     * @param eventName
     */
    public static void trackEvent(String pageView, String eventName) {

        // This overload logs before the isRecord check, so it logs even when sending is switched
        // off.
        Log.d(TrackUtil.class.getSimpleName(), getAppVersion() + " : " + pageView + " : " + eventName);
        if (isRecord()) {
            setCurrentPage(pageView);
            getGATracker().send(MapBuilder.createEvent(getAppVersion() + "/" + pageView, eventName, null, null).build());
        }
    }


    /**
     * 获取Track
     */
    private static Tracker getGATracker() {
        Context context = MApplication.application;
        Tracker easyTracker = EasyTracker.getInstance(context);
        return easyTracker;
    }

    private static String getAppVersion() {
        // The version is the fixed 0.1.0. .test is appended when the channel equals the literal
        // ChannelUtil uses as its default, giving labels such as 0.1.0.test/home.
        versionName = "0.1.0";
        versionName = versionName.replace(".debug", "");
        versionName = versionName.replace(".release", "");
        if ("qihu".equals(ChannelUtil.getChannel())) {
            versionName += ".test";
        }

        return versionName;
    }

    public static String getCurrentPage() {
        return currentPage;
    }

    public static void setCurrentPage(String currentPage) {
        TrackUtil.currentPage = currentPage;
    }



}

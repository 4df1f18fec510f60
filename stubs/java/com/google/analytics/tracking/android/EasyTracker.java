/*
 * Stand-in for Google Analytics v3's EasyTracker, written for this app: not the real SDK. It keeps
 * the values set and writes each hit to the log instead of sending it.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class EasyTracker implements Tracker {
  private static EasyTracker instance;

  private final Map<String, String> values = new HashMap<>();

  public static synchronized EasyTracker getInstance(Context context) {
    if (instance == null) {
      instance = new EasyTracker();
    }
    return instance;
  }

  @Override public synchronized void set(String key, String value) {
    values.put(key, value);
  }

  @Override public synchronized void send(Map<String, String> params) {
    Map<String, String> hit = new HashMap<>(values);
    hit.putAll(params);
    Log.d("EasyTracker", hit.toString());
  }
}

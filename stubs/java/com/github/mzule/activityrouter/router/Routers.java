/*
 * Stand-in for ActivityRouter's Routers, written for this app: not the real library. It finds the
 * app's activity whose @Router pattern matches the url's host and path, and starts it with the
 * pattern's parameters as String extras.
 */
package com.github.mzule.activityrouter.router;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.github.mzule.activityrouter.annotation.Router;

import java.util.ArrayList;
import java.util.List;

public class Routers {

  /**
   * Opens url, e.g. babyin://moment/42 starts the activity routed "moment/:momentId" with the
   * extra momentId = "42". Answers false when no activity matches.
   */
  public static boolean open(Context context, String url) {
    Uri uri = Uri.parse(url);
    List<String> segments = new ArrayList<>();
    if (uri.getHost() != null) {
      segments.add(uri.getHost());
    }
    segments.addAll(uri.getPathSegments());

    ActivityInfo[] activities;
    try {
      PackageInfo info = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
      activities = info.activities;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
    if (activities == null) {
      return false;
    }

    for (ActivityInfo activity : activities) {
      Class<?> type;
      try {
        type = Class.forName(activity.name, false, context.getClassLoader());
      } catch (ClassNotFoundException e) {
        continue;
      }
      Router router = type.getAnnotation(Router.class);
      if (router == null) {
        continue;
      }
      for (String pattern : router.value()) {
        Intent intent = match(context, type, pattern, segments);
        if (intent != null) {
          if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          }
          context.startActivity(intent);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The intent for type when the segments fit pattern segment by segment (":name" takes any
   * one segment as the extra name), else null.
   */
  private static Intent match(Context context, Class<?> type, String pattern,
      List<String> segments) {
    String[] parts = pattern.split("/");
    if (parts.length != segments.size()) {
      return null;
    }
    Intent intent = new Intent(context, type);
    for (int i = 0; i < parts.length; i++) {
      if (parts[i].startsWith(":")) {
        intent.putExtra(parts[i].substring(1), segments.get(i));
      } else if (!parts[i].equals(segments.get(i))) {
        return null;
      }
    }
    return intent;
  }
}

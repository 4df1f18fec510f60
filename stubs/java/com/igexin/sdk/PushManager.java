/*
 * Stand-in for the Getui push SDK's PushManager, written for this app: not the real SDK. It keeps
 * the app's registration; the push service (a host) reads it to know which service to hand
 * client ids and messages to.
 */
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
  private static PushManager instance;

  private Class<? extends GTIntentService> intentService;

  public static synchronized PushManager getInstance() {
    if (instance == null) {
      instance = new PushManager();
    }
    return instance;
  }

  public void initialize(Context context) {
  }

  public void registerPushIntentService(Context context,
      Class<? extends GTIntentService> intentService) {
    this.intentService = intentService;
  }

  public Class<? extends GTIntentService> getPushIntentService() {
    return intentService;
  }
}

/*
 * Runs at process start: it first stores itself in the static application field, through which
 * Utility and FileUtil read resources and assets. It then starts Fresco, then MobclickAgent with
 * ChannelUtil's key and channel, then PushManager, which sends push intents to GetuiService.
 */
package com.valvidex.babyin;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;
import com.valvidex.babyin.service.GetuiService;
import com.valvidex.babyin.util.ChannelUtil;

public class MApplication extends Application {

  public static MApplication application;

  @Override public void onCreate() {
    super.onCreate();
    application = this;

    Fresco.initialize(this);

    MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(this,
        ChannelUtil.getUmengAppKey(), ChannelUtil.getChannel()));

    PushManager.getInstance().initialize(this);
    PushManager.getInstance().registerPushIntentService(this, GetuiService.class);
  }
}

/*
 * Sends WeChat share and login requests through the WeChat open SDK. getInstance builds each
 * client and runs init, which creates the IWXAPI and registers the app id; api stays null until
 * then. Each share method builds a WXMediaMessage, attaches a thumbnail made by
 * createBitmapToShare, wraps it in a request and passes it to api.sendReq. The boolean flag picks
 * the timeline or the chat scene.
 */
package com.valvidex.babyin.util.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.valvidex.babyin.MApplication;
import com.valvidex.babyin.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatClient {

    private Activity activity;
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    protected WeChatClient(Activity activity) {
        this.activity = activity;
    }

    public static WeChatClient getInstance(Activity activity) {
        // Each call makes a new client with its own api; nothing is cached between calls.
        WeChatClient instance = new WeChatClient(activity);
        instance.init();
        return instance;
    }

    protected void init() {
        // The api is bound to the application context, not to the activity passed in.
        api = WXAPIFactory.createWXAPI(MApplication.application, WX_APP_ID, true);
        api.registerApp(WX_APP_ID);
    }

    protected static final int THUMB_SIZE = 150;

    protected IWXAPI api;

    public void shareUrl(String url, String title, String content, boolean mTimeline) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        Bitmap thumb = BitmapFactory.decodeResource(MApplication.application.getResources(),
                R.mipmap.ic_launcher_no_corner);
        // The thumbnail is always the launcher icon, scaled to 150 pixels wide.
        thumb = createBitmapToShare(thumb);
        WXMediaMessage msg = new WXMediaMessage();
        msg.title = title;
        msg.mediaObject = webpage;
        if (!TextUtils.isEmpty(content)) {
            msg.description = content;
        }
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds becomes the request's transaction string.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // True sends to WXSceneTimeline; false sends to WXSceneSession, a single chat.
        req.scene = mTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    protected void shareImage(Bitmap bitmap, boolean mTimeline) {
        // The full bitmap goes into the image object, and only a scaled copy becomes the
        // thumbnail.
        Bitmap thumb = createBitmapToShare(bitmap);
        WXImageObject image = new WXImageObject(bitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = image;
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = mTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    // Scales the bitmap to THUMB_SIZE width, keeping its aspect ratio.
    protected Bitmap createBitmapToShare(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = THUMB_SIZE;
        // Multiplying before dividing keeps integer precision, so a 600x400 bitmap gives
        // 150*400/600 = 100.
        int height = THUMB_SIZE * bitmap.getHeight() / bitmap.getWidth();
        // Passing false turns off filtering during the resize.
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, width, height, false);
        return thumb;
    }

    protected void share(String title, String body, String url, Bitmap bitmap, boolean mTimeline) {

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage();
        msg.title = title;
        msg.mediaObject = webpage;
        if (!TextUtils.isEmpty(body)) {
            msg.description = body;
        }
        // Unlike shareUrl, the thumbnail comes from the caller's bitmap. A null bitmap gives a
        // null thumbnail.
        msg.setThumbImage(createBitmapToShare(bitmap));
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = mTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

        api.sendReq(req);
    }

    public boolean isWXAppInstalled() {
        return api.isWXAppInstalled();
    }

    public void login() {
        SendAuth.Req req = new SendAuth.Req();
        // The scope asks for the user's profile. The SDK returns the state string with the auth
        // response.
        req.scope = "snsapi_userinfo";
        req.state = "none";
        api.sendReq(req);
    }


}

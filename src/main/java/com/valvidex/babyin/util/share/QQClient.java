/*
 * Shares a link as plain text. shareToQQ aims one ACTION_SEND intent at QQ's package; when no
 * activity there resolves, it clears the package and shows the system chooser instead. getInstance
 * lazily creates one shared instance under the class lock.
 */
package com.valvidex.babyin.util.share;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Shares to QQ through the platform: a text intent for QQ's app, or the system chooser when QQ is
 * not installed.
 */
public class QQClient {

    public static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private static QQClient instance;

    public static synchronized QQClient getInstance() {
        if (instance == null) {
            instance = new QQClient();
        }
        return instance;
    }

    public void shareToQQ(Activity activity, String title, String summary, String url) {
        String text = title;
        if (!TextUtils.isEmpty(summary)) {
            text += "\n" + summary;
        }
        // The text is the title, then the summary only if it is non-empty, then the url, one per
        // line: title A, an empty summary and url U give A and U on two lines.
        text += "\n" + url;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setPackage(QQ_PACKAGE);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent.setPackage(null);
            activity.startActivity(Intent.createChooser(intent, title));
        } else {
            activity.startActivity(intent);
        }
    }
}

/*
 * Handles the publish button: it tracks the tap, and unless a publish is already running, it marks
 * publishing, shows the shared loading dialog and uploads all adapter photos with an
 * UploadCallback that later calls doPublish.
 */
package com.valvidex.babyin.ui.activity

import android.view.View

import com.valvidex.babyin.ui.view.LoadingDialog
import com.valvidex.babyin.util.QiniuUtil
import com.valvidex.babyin.util.TrackUtil
import com.valvidex.babyin.util.Utility

internal class SendClickListener(val activity: PublishActivity) : View.OnClickListener {

    override fun onClick(v: View) {

        TrackUtil.trackEvent(activity.pv, "send.click")

        if (!activity.publishing) {
            Utility.disableFor2Seconds(v)
            // Set before the upload starts, so a second tap shows the in-progress toast instead.
            activity.publishing = true
            if (activity.loadingDialog == null) {
                activity.loadingDialog = LoadingDialog(activity)
            }
            activity.loadingDialog?.show()

            QiniuUtil.upload(activity.adapter.datas, UploadCallback(this))

        } else {
            activity.showToast("发布ing...")
        }
    }
}

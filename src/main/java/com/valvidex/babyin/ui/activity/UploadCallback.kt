/*
 * Receives per-photo upload results from QiniuUtil. Each completion stores the key on the photo
 * with the matching path, updates the dialog progress and calls doPublish once every photo has a
 * key. A failure clears publishing, dismisses the dialog and cancels the remaining uploads.
 */
package com.valvidex.babyin.ui.activity

import android.text.TextUtils

import com.valvidex.babyin.util.QiniuUtil

internal class UploadCallback(private val listener: SendClickListener) : QiniuUtil.Callback {

    /**
     * One publish per send: after a failed post every photo keeps its key, so each completion of
     * the next send finds them all keyed.
     */
    private var published = false

    override fun onUploadComplete(localPath: String, key: String) {
        val photos = listener.activity.adapter.datas
        var all = true
        var count = 0

        // all and count are recomputed over the whole list on every completion, so the order of
        // completions does not matter.
        for (p in photos) {
            if (p.photoPath == localPath) {
                p.key = key
            }
            if (TextUtils.isEmpty(p.key)) {
                all = false
            }

            if (!TextUtils.isEmpty(p.key)) {
                count++
            }
        }

        // Percentage of keyed photos, truncated: with 2 of 3 keyed, 2/3*100 = 66.67 becomes 66.
        listener.activity.loadingDialog?.setProgress((count.toFloat() / photos.size * 100).toInt())

        // publish once every photo has an uploaded key
        if (all && !published) {
            published = true
            // doPublish runs in the callback where the last key arrives.
            listener.activity.doPublish()
        }

    }

    override fun onUploadProgressUpdate() {
        //not used here
    }

    override fun onUploadFail(path: String) {
        listener.activity.publishing = false
        listener.activity.loadingDialog?.dismiss()
        QiniuUtil.cancelAllTask()
        listener.activity.showToast("上传失败")
    }
}

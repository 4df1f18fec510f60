/*
 * Uploads photos to Qiniu cloud storage. It first fetches an upload schema (bucket, key template,
 * domain) from the app's API and caches it in a shared companion field. It then queues one
 * UploadTask per photo on a single-thread executor, so files upload one at a time in submit order.
 * The caller's Callback is handed to every task. cancelAllTask interrupts pending work and swaps
 * in a new executor, so later uploads still run.
 */
package com.valvidex.babyin.util

import com.qiniu.android.common.FixedZone
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UploadManager
import com.valvidex.babyin.api.ApiErrorMessage
import com.valvidex.babyin.api.BaseApiListener
import com.valvidex.babyin.api.QiniuAPI
import com.valvidex.babyin.api.RetrofitAdapter
import com.valvidex.babyin.data.Photo
import com.valvidex.babyin.data.QiniuSchema
import com.valvidex.babyin.task.UploadTask
import java.net.URI
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.Executors

class QiniuUtil {

    companion object {

        /**
         * Formats a photo's date as 14 digits with no separators (year, month, day, hour, minute,
         * second) for the {time} placeholder.
         */
        val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
        /**
         * Uploads go to the SDK's own zones, or to the host of the babyin.server property where it
         * is set.
         */
        val uploadManager = System.getProperty("babyin.server")?.let {
            // Only the authority part of the property's URI, its host and any port, becomes the
            // zone's single upload host.
            UploadManager(Configuration.Builder().zone(FixedZone(arrayOf(URI(it).authority))).build())
        } ?: UploadManager()
        /**
         * This is a var so that cancelAllTask can replace it after shutting it down.
         */
        var executorService = Executors.newSingleThreadExecutor()
        /**
         * Set only on a successful fetch and never cleared, so later uploads skip the network
         * call.
         */
        var schema: QiniuSchema? = null

        fun upload(photos: ArrayList<Photo>, callback: Callback) {
            // The first successful schema fetch is cached and reused; a failure reaches the
            // callback once, for the first photo; on an empty result nothing is uploaded.
            if (schema == null) {
                RetrofitAdapter.getInstance()
                        .create(QiniuAPI::class.java)
                        .upload_schema()
                        .enqueue(object : BaseApiListener<Array<QiniuSchema>>() {

                            override fun onApiSuccess(result: Array<QiniuSchema>?) {
                                result?.apply {
                                    // Only the first schema is used; a null or empty array leaves
                                    // schema null, so the next upload fetches again.
                                    if (size > 0) {
                                        schema = get(0)
                                        val bucket = schema!!.bucket
                                        val key = schema!!.key
                                        QiniuUtil.doUpload(photos, bucket, key, schema!!.domain, callback)
                                    }
                                }
                            }

                            override fun onApiFailure(message: ApiErrorMessage?) {
                                if (photos.isNotEmpty()) callback.onUploadFail(photos[0].photoPath)
                            }

                        })
            } else {
                val bucket = schema!!.bucket
                val key = schema!!.key
                doUpload(photos, bucket, key, schema!!.domain, callback)
            }
        }

        fun doUpload(photos: java.util.ArrayList<Photo>, bucket: String, key: String, domain: String, callback: Callback) {
            // Each photo becomes its own task; an empty list submits nothing.
            photos.forEach {

                val task = UploadTask()
                // {rand} becomes a five-digit number from 10000 to 99998, since random() is below
                // 1; a template "{time}_{rand}.{ext}" gives something like "yyyyMMddHHmmss_48213"
                // plus the photo's extension.
                val s = sdf.format(it.date)
                // Fill the key template's {time}, {rand} and {ext} placeholders
                task.key = key.replace("{time}", s, false).replace("{rand}", ((Math.random() * 89999 + 10000).toInt()).toString(), false).replace("{ext}", it.getExt(), false)
                task.filePath = it.photoPath
                task.bucket = bucket
                task.callback = callback
                task.domain = domain
                executorService.submit(task)
            }
        }

        fun cancelAllTask() {
            // Drops queued tasks and interrupts the running one.
            executorService.shutdownNow()
            // A shut-down executor rejects new tasks, so later upload calls need this fresh one.
            executorService = Executors.newSingleThreadExecutor()
        }

    }

    /**
     * Receives per-photo results; onUploadFail is also called from upload with the first photo's
     * path when the schema fetch fails.
     */
    interface Callback {
        fun onUploadComplete(path: String, key: String)
        fun onUploadFail(path: String)
        fun onUploadProgressUpdate()
    }
}

/*
 * Uploads one local file to Qiniu. run() first asks the backend for an upload token for bucket and
 * key. On success, a non-JPEG file is re-encoded to a JPEG copy in the cache directory and handed
 * to QiniuUtil's upload manager. completeHandler reports the outcome to callback and deletes the
 * temporary copy. key, bucket, filePath and callback must be set before run(), because reading an
 * unset lateinit property throws.
 */
package com.valvidex.babyin.task

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import com.qiniu.android.http.ResponseInfo
import com.qiniu.android.storage.UpCompletionHandler
import com.valvidex.babyin.MApplication
import com.valvidex.babyin.api.ApiErrorMessage
import com.valvidex.babyin.api.BaseApiListener
import com.valvidex.babyin.api.QiniuAPI
import com.valvidex.babyin.api.RetrofitAdapter
import com.valvidex.babyin.data.QiniuToken
import com.valvidex.babyin.util.QiniuUtil

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

import org.json.JSONObject

class UploadTask : Runnable {
    /**
     * Holds the path actually uploaded, either the JPEG copy or filePath itself. It is set before
     * put() and read again in completeHandler to decide what to delete.
     */
    lateinit var compressFilePath: String

    lateinit var key: String
    lateinit var bucket: String
    lateinit var domain: String
    lateinit var filePath: String
    lateinit var callback: QiniuUtil.Callback

    val completeHandler: UpCompletionHandler = object : UpCompletionHandler {
        override fun complete(key: String?, info: ResponseInfo?, response: JSONObject?) {
            // Callers always receive the original filePath. On success they also get the key from
            // Qiniu's response.
            if (info!!.isOK) callback.onUploadComplete(filePath, key!!) else callback.onUploadFail(filePath)
            try {
                // Only the temporary compressed copy is removed, never the original file
                if (compressFilePath != filePath) {
                    File(compressFilePath).delete()
                }
            } catch (e: Exception) {

            }
        }
    }

    override fun run() {
        RetrofitAdapter.getInstance().create(QiniuAPI::class.java).upload_token(bucket, key).enqueue(object : BaseApiListener<QiniuToken?>() {
            override fun onApiSuccess(token: QiniuToken?) {
                var compressF: File? = null
                // Non-JPEG images are re-encoded as JPEG into the cache directory before upload
                if (!filePath.endsWith("jpg") && !filePath.endsWith("jpeg")) {
                    try {
                        val bitmap = BitmapFactory.decodeFile(filePath)
                        // The copy is named after the current time in milliseconds, for example
                        // 1700000000000.jpg.
                        compressF = File(MApplication.application.cacheDir.absolutePath + "/" + System.currentTimeMillis() + ".jpg")
                        val baos = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos)
                        FileOutputStream(compressF).use { it.write(baos.toByteArray()) }
                        Log.e("compress", "q=85,jpeg")
                    } catch (e: Exception) {
                    } catch (e: Error) {
                    }
                }
                // A copy that was never written falls back to filePath, so completeHandler then
                // deletes nothing.
                if (compressF != null && compressF.exists()) {
                    compressFilePath = compressF.absolutePath
                } else {
                    compressFilePath = filePath
                }
                // The token is passed as-is even when the response body was null; the final null
                // means no extra upload options.
                QiniuUtil.uploadManager.put(compressFilePath, key, token?.token, completeHandler, null)
            }

            override fun onApiFailure(message: ApiErrorMessage?) {
                // If fetching the token fails, no upload is attempted and no temporary file exists
                // yet.
                callback.onUploadFail(filePath)
            }

        })
    }
}

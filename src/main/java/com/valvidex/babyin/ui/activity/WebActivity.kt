/*
 * Hosts one in-app web page. start() puts a URL into an intent, and onCreate reads it back, sets
 * up the WebView and loads the page. The api-key and device-key headers are attached only when
 * checkURL accepts the host. Every link followed inside the page goes through the same header
 * check, downloads are handed to the system, and file inputs on the page open a content picker.
 * The picker's callback is kept in a field and completed later in onActivityResult, which matches
 * the request by FILECHOOSER_RESULTCODE.
 */
package com.valvidex.babyin.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import com.valvidex.babyin.R
import com.valvidex.babyin.util.ChannelUtil
import com.valvidex.babyin.util.DeviceUtils

import java.net.URL

class WebActivity : BaseActivity() {

    private lateinit var mContext: Context
    private lateinit var mWebView: WebView
    private lateinit var mBack: ImageView
    private var mUrl: String? = null
    /**
     * Filled once in onCreate and reused for every load to an accepted host; any other host gets a
     * new empty map instead.
     */
    private val header = HashMap<String, String>()

    /**
     * Pending single-Uri callback from the openFileChooser variants; it is set before the picker
     * starts and cleared once the result comes back.
     */
    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Pending multi-Uri callback from onShowFileChooser; it is given a one-element array built
     * from the picked intent.data, or null when nothing was picked.
     */
    private var mUploadMessages: ValueCallback<Array<Uri>>? = null

    /**
     * Sends the picker's outcome to whichever upload callback is waiting; a missing intent or a
     * result other than RESULT_OK becomes a null result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            val result = if (intent == null || resultCode != Activity.RESULT_OK)
                null
            else
                intent.data

            if (null != this.mUploadMessage) {
                this.mUploadMessage!!.onReceiveValue(result)
            }

            if (this.mUploadMessages != null) {
                this.mUploadMessages!!.onReceiveValue(if (null != result) arrayOf<Uri>(result) else null)
            }
            // Both fields are cleared so that the next chooser request starts with no leftover
            // callback.
            this.mUploadMessage = null
            this.mUploadMessages = null
        }
    }

    companion object {
        private const val LAUNCH_URL = "LAUNCH_URL"
        private const val FILECHOOSER_RESULTCODE = 1  // 表单的结果回调
        /**
         * Does nothing when context is null. A context that is not an Activity, such as the
         * application, needs FLAG_ACTIVITY_NEW_TASK for startActivity to work.
         */
        fun start(context: Context?, url: String) {
            if (context != null) {
                val intent = Intent(context, WebActivity::class.java)
                intent.putExtra(LAUNCH_URL, url)
                if (context !is Activity) {
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }

                context.startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mContext = this

        // The headers are built before any load, because both the first loadUrl and
        // shouldOverrideUrlLoading read this map.
        header["api-key"] = ChannelUtil.getAPIKEY()
        header["device-key"] = DeviceUtils.getDeviceId(this)

        mUrl = intent.getStringExtra(LAUNCH_URL)
        setContentView(R.layout.activity_web)
        mBack = findViewById(R.id.back) as ImageView
        mBack.setOnClickListener { finish() }

        mWebView = findViewById(R.id.webview) as WebView
        mWebView.settings.javaScriptEnabled = true
        mWebView.settings.domStorageEnabled = true
        mWebView.settings.allowFileAccess = true

        mWebView.webViewClient = object : WebViewClient() {
            // Returning true stops the WebView from loading the URL itself; the page is reloaded
            // here instead, so the header rule applies to every link followed.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url, if (checkURL(url)) header else HashMap<String, String>())
                return true
            }
        }

        // Any download link is passed to the system as an ACTION_VIEW intent for that URL, and the
        // current page stays open.
        mWebView.setDownloadListener { url, _, _, _, _ ->
            //system download
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        }

        mWebView.webChromeClient = object : WebChromeClient() {

            // Each chooser entry point stores its callback and then launches a GET_CONTENT picker
            // under FILECHOOSER_RESULTCODE; the result comes back in onActivityResult.
            fun openFileChooser(uploadMsg: ValueCallback<Uri>) {

                mUploadMessage = uploadMsg
                var i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE)

            }

            fun openFileChooser(uploadMsg: ValueCallback<Uri>?, acceptType: String) {
                mUploadMessage = uploadMsg
                var i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "*/*"
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE)
            }

            override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
                mUploadMessage = uploadMsg
                var i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE)
            }

            // Returning true tells the WebView that the chooser is handled and that uploadMsgs
            // will be called later from onActivityResult.
            override fun onShowFileChooser(webView: WebView, uploadMsgs: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
                mUploadMessages = uploadMsgs
                var i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE)
                return true
            }
        }
        mWebView.loadUrl(mUrl!!, if (checkURL(mUrl)) header else HashMap<String, String>())
    }

    /**
     * A null or malformed string makes URL() throw, which is caught here and treated as an outside
     * host, so no headers are sent. A subdomain passes only through the dot-prefixed suffix, so a
     * host that merely ends in the same letters without the dot fails.
     */
    private fun checkURL(urlString: String?): Boolean {
        try {
            val url = URL(urlString)
            // only the own domain and its subdomains receive the API headers
            return url.host == "kidsweb.example" || url.host.endsWith(".kidsweb.example")
        } catch (e: Exception) {
            return false
        }
    }

    override fun onBackPressed() {
        // Steps back through the page history first; the activity closes only when the WebView has
        // no earlier page to return to.
        if (this::mWebView.isInitialized && mWebView.canGoBack()) {
            mWebView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }
}

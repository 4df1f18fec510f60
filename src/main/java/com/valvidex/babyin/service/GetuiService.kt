/*
 * Handles callbacks from the Getui push SDK. A pushed payload is parsed from JSON into a
 * GetuiMessage and shown as a notification; tapping it opens MainActivity with the message's
 * action as an extra. A client id callback binds this device to the backend through DeviceAPI and
 * records the id in Preferences. The service-pid, online-state and command-result callbacks do
 * nothing. The notification manager is taken from the application context when the service is
 * constructed.
 */
package com.valvidex.babyin.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews

import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.valvidex.babyin.MApplication
import com.valvidex.babyin.R
import com.valvidex.babyin.api.ApiErrorMessage
import com.valvidex.babyin.api.BaseApiListener
import com.valvidex.babyin.api.DeviceAPI
import com.valvidex.babyin.api.RetrofitAdapter
import com.valvidex.babyin.data.Device
import com.valvidex.babyin.data.GetuiMessage
import com.valvidex.babyin.ui.activity.MainActivity
import com.valvidex.babyin.util.JSONUtil
import com.valvidex.babyin.util.Preferences

class GetuiService: GTIntentService() {

    /**
     * A fixed id means each new push replaces the visible notification instead of adding another
     * one.
     */
    val notificationId = 102
    val notificationManager = MApplication.application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    override fun onReceiveServicePid(context: Context, pid: Int) {
    }

    override fun onReceiveMessageData(context: Context, msg: GTTransmitMessage) {
        Log.e("GTIntentService", String(msg.payload))
        // Kotlin's String(ByteArray) decodes the payload as UTF-8 before JSON parsing.
        // message.message may be null, so the log line falls back to an empty string.
        val message = JSONUtil.toObject<GetuiMessage>(String(msg.payload), GetuiMessage::class.java)
        Log.e("GTIntentService", message.message ?: "")
        sendNotification(message)
    }

    override fun onReceiveClientId(context: Context, clientid: String) {
        Log.e("GTIntentService", "onReceiveClientId -> clientid = " + clientid);
        // Binding runs only when no client id is stored yet; the id is saved below, and a failed
        // bind clears it again, so the next callback binds anew.
        if (Preferences.getPreferences().getuiClientId == null) {
            val device = Device.getDefault()
            // The stored device properties and the fresh client id go to the bind endpoint in one
            // request; the response is handled asynchronously on the listener.
            RetrofitAdapter.getInstance().create(DeviceAPI::class.java)
                    .bindDevice(device.brand, device.cpu_arch, device.api_key, device.device_key, device.model, device.osc, device.osv, device.version, clientid)
                    .enqueue(object : BaseApiListener<Device?>() {
                        override fun onApiSuccess(device: Device?) {
                            // A null response body leaves the current Device unchanged.
                            if (device != null) {
                                Device.setCurrent(device)
                            }
                        }

                        override fun onApiFailure(message: ApiErrorMessage) {
                            Preferences.getPreferences().getuiClientId = null
                        }
                    })
        }
        // Stored while the bind is under way, which is what suppresses further bind attempts.
        Preferences.getPreferences().getuiClientId = clientid
    }

    override fun onReceiveOnlineState(context: Context, online: Boolean) {
    }

    override fun onReceiveCommandResult(context: Context, cmdMessage: GTCmdMessage) {
    }

    /**
     * Builds a notification using the legacy Notification constructor, then swaps in a custom
     * RemoteViews layout whose text view shows the message.
     */
    fun sendNotification(msg: GetuiMessage) {
        val icon = R.mipmap.ic_launcher
        val `when` = System.currentTimeMillis()
        val notification = Notification(icon, msg.message, `when`)

        val contentView = RemoteViews(MApplication.application.packageName, R.layout.view_notification)
        contentView.setTextViewText(R.id.text, msg.message)


        val intent = Intent(MApplication.application, MainActivity::class.java)
        // With SINGLE_TOP, a MainActivity already on top receives this intent in onNewIntent
        // instead of a new instance being created.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("action", msg.action)

        // Request code 3 and the same target are used every time. With FLAG_UPDATE_CURRENT, the
        // existing PendingIntent is reused and its extras are replaced, so "action" always carries
        // the latest message's value.
        val contentIntent = PendingIntent.getActivity(MApplication.application,
                3, intent, PendingIntent.FLAG_UPDATE_CURRENT)


        notification.contentView = contentView
        notification.contentIntent = contentIntent
        // Assigning replaces all flags; AUTO_CANCEL dismisses the notification when the user taps
        // it.
        notification.flags = Notification.FLAG_AUTO_CANCEL
        // A failed notify is only printed, so it does not propagate out of the SDK callback.
        try {
            notificationManager.notify(notificationId, notification)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}

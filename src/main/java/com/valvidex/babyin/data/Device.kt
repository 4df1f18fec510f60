/*
 * Describes the running device and app for the server and keeps one current Device in memory.
 * Reading current first tries the JSON saved in Preferences. If that is missing or fails to parse,
 * current builds a fresh Device from live device values. setCurrent replaces the cached device and
 * saves both its JSON and the save time.
 */
package com.valvidex.babyin.data

import android.text.TextUtils
import com.valvidex.babyin.MApplication
import com.valvidex.babyin.util.ChannelUtil
import com.valvidex.babyin.util.DeviceUtils
import com.valvidex.babyin.util.JSONUtil
import com.valvidex.babyin.util.Preferences
import java.io.Serializable

open class Device : Serializable {

    /**
     * 个推client id
     */
    var getui_client_id: String? = null

    /**
     * 品牌
     */
    lateinit var brand: String

    /**
     * cpu信息
     */
    lateinit var cpu_arch: String

    /**
     * 渠道编号
     */
    lateinit var api_key: String

    /**
     * 唯一标示
     */
    lateinit var device_key: String

    lateinit var model: String

    /**
     * 操作系统：Android
     */
    lateinit var osc: String

    /**
     * 操作系统版本
     */
    lateinit var osv: String


    /**
     * 版本号
     */
    lateinit var version: String

    companion object {
        /**
         * Reading this field directly before current or setCurrent has set it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var device: Device

        /**
         * Fills every field except getui_client_id, which stays null.
         */
        fun getDefault(): Device {
            val ret = Device()
            ret.brand = DeviceUtils.getBrand()
            ret.cpu_arch = DeviceUtils.getCPUArch()
            ret.api_key = ChannelUtil.getAPIKEY()
            ret.device_key = DeviceUtils.getDeviceId(MApplication.application)
            ret.model = DeviceUtils.getModel()
            ret.osc = "Android"
            ret.osv = DeviceUtils.getOSVersion()
            ret.version = Device.appVersion
            return ret
        }

        /**
         * Strips any ".debug" or ".release" text from the literal; "0.1.0" contains neither, so
         * the result is "0.1.0".
         */
        val appVersion: String
            get() = "0.1.0".replace(".debug", "").replace(".release", "")

        val current: Device
            get() {
                // A blank string or a parse exception leaves device uninitialized, so the check
                // below still applies.
                if (!::device.isInitialized) {
                    try {
                        val deviceString = Preferences.getPreferences().device
                        if (!TextUtils.isEmpty(deviceString)) {
                            device = JSONUtil.toObject(deviceString, Device::class.java)
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }
                // The default is kept in memory only; nothing is written until setCurrent is
                // called.
                if (!::device.isInitialized) {
                    device = getDefault()
                }
                return device
            }

        /**
         * The timestamp is stored next to the JSON, in milliseconds since the epoch.
         */
        fun setCurrent(current: Device) {
            device = current
            Preferences.getPreferences().saveDevice(JSONUtil.toJSON(current))
            Preferences.getPreferences().saveDeviceUpdateTime(System.currentTimeMillis())
        }
    }
}

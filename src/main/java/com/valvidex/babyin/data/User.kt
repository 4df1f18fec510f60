/*
 * Keeps the signed-in user in a process-wide cache backed by a JSON string in Preferences.
 * getCurrent loads the cache on first use, setCurrent writes the user through to storage, and
 * logout clears both the cache and the stored value.
 */
package com.valvidex.babyin.data

import android.text.TextUtils
import com.valvidex.babyin.util.JSONUtil
import com.valvidex.babyin.util.Preferences
import java.io.Serializable

open class User : Serializable {

    var id: String? = null

    var api_token: String? = null

    var nickname: String? = null

    var avatar_key: String? = null

    var last_login_time: Int = 0

    var avatar_image_url: String? = null


    companion object {
        var user: User? = null

        fun getCurrent(): User? {
            if (user == null) {
                try {
                    val userString = Preferences.getPreferences().user
                    if (!TextUtils.isEmpty(userString)) {
                        // If parsing throws, the error is printed and user stays null, so the next
                        // call tries to parse again.
                        user = JSONUtil.toObject(userString, User::class.java)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }
            return user
        }

        fun setCurrent(u: User?) {
            val user = getCurrent()
            var token: String? = null
            var keepStoredToken = false
            if (user != null) {
                token = user.api_token
                if (TextUtils.isEmpty(u?.api_token) && !TextUtils.isEmpty(token)) {
                    keepStoredToken = true
                }
            }

            // Keep the stored token when the new user comes without one
            if(keepStoredToken && u != null) {
                u.api_token = token
            }

            this.user = u
            // Passing null clears only the cache and leaves the stored JSON, so the next
            // getCurrent reloads the previous user.
            if (u != null) {
                Preferences.getPreferences().saveUser(JSONUtil.toJSON(u))
            }
        }

        fun logout() {
            this.user = null
            // An empty string makes getCurrent skip parsing and return null.
            Preferences.getPreferences().saveUser("")
        }

    }
}

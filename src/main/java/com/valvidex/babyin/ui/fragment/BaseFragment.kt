/*
 * Gives fragments toast helpers that show a short message only while the host activity exists and
 * is neither finishing nor destroyed; both overloads drop empty messages and use isFinished as the
 * gate.
 */
package com.valvidex.babyin.ui.fragment

import android.os.Build
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.widget.Toast

import com.valvidex.babyin.api.ApiErrorMessage

open class BaseFragment : Fragment() {

    fun showToast(message: String) {
        if (activity != null && !TextUtils.isEmpty(message) && !isFinished()) {
            try {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {

            }
        }
    }

    fun showToast(error: ApiErrorMessage?) {
        if (error != null && !TextUtils.isEmpty(error.message) && !isFinished()) {
            Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show()
        }
    }

    fun isFinished(): Boolean {
        val t = activity
        // Because && binds tighter than ||, the API 17 check guards only isDestroyed, which older
        // platforms lack.
        return t == null || t.isFinishing || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && t.isDestroyed
    }
}

/*
 * Provides a shared base for the app's screens. It binds the common back button and title views,
 * guards toasts against finishing activities, can turn on a translucent status bar, and reports
 * page start, page end and a resume event to MobclickAgent. When a subclass overrides
 * monitorKeyboard to return true, onCreate attaches a global-layout listener to the content view.
 * That listener compares the content height with the root height, updates isKeyboardOpen, and
 * calls onKeyboardShow or onKeyboardHide on each change.
 */
package com.valvidex.babyin.ui.activity

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import com.valvidex.babyin.R
import com.valvidex.babyin.api.ApiErrorMessage
import com.valvidex.babyin.util.DeviceUtils
import com.umeng.analytics.MobclickAgent
import kotterknife.bindView

open class BaseActivity : AppCompatActivity() {

    /**
     * Resolved lazily on first access, so the layout set by the subclass must contain this id
     * before back or title is used.
     */
    val back : View by bindView(R.id.back)

    val title: TextView by bindView(R.id.title)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (monitorKeyboard()) {
            setListenerToRootView();
        }
    }

    fun isFinished() : Boolean {
        // isDestroyed exists only from API 17, so older devices rely on isFinishing alone.
        return isFinishing || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed)
    }

    fun showToast(error : ApiErrorMessage?) {
        // Skips null errors, empty messages and activities that are finishing or destroyed.
        if(error != null && !TextUtils.isEmpty(error.message) && !isFinished()) {
            Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show();
        }
    }

    fun showToast(message : String) {
        if(!TextUtils.isEmpty(message) && !isFinished()) {
            // Any exception raised while creating or showing the toast is swallowed, so a failed
            // toast never propagates to the caller.
            try {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } catch (e : Exception) {

            }
        }
    }

    /**
     * 开始沉浸式模式
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected fun enableTranslucentStatusBar() {
        if (DeviceUtils.isSupportTranslucentStatusBar()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            val clazz = window.javaClass
            try {
                // Looks up a vendor-specific layout params class by name; on devices without it
                // the lookup throws, and the catch below leaves only the translucent flag applied.
                val layoutParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
                val field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
                val darkModeFlag = field.getInt(layoutParams)
                val extraFlagField = clazz.getMethod("setExtraFlags", Integer.TYPE, Integer.TYPE)
                // Applies the flag value read above through the window's setExtraFlags method,
                // called by reflection.
                extraFlagField.invoke(window, darkModeFlag, darkModeFlag)
            } catch (e: Throwable) {
            }

        }
    }

    /**
     * 是否需要监听键盘的弹起和关闭的时间,如果需要监听,在Activity中继承本方法
     */
    protected open fun monitorKeyboard(): Boolean = false

    /**
     * 键盘是否弹起
     */
    protected var isKeyboardOpen = false;

    /**
     * 监听根布局的布局变化以判断键盘的弹起和关闭
     */
    private fun setListenerToRootView() {
        val activityRootView = window.decorView.findViewById<View>(android.R.id.content)!!;
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The root view spans the whole window while the content view shrinks when the
                // keyboard resizes the window, so a gap above 100 pixels counts as open; e.g. root
                // 1920 and content 1100 give 820, which means open.
                val heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > 100) {
                    // 如果高度变化超过100,则定为键盘弹出了
                    if (!isKeyboardOpen) {
                        onKeyboardShow();
                    }
                    isKeyboardOpen = true
                } else {
                    if (isKeyboardOpen) {
                        isKeyboardOpen = false
                        onKeyboardHide();
                    }
                }
            }
        })
    }

    open fun onKeyboardShow() {}

    open fun onKeyboardHide() {}

    override fun onResume() {
        super.onResume()

        // The page name is the runtime subclass's simple name, so each screen reports separately,
        // and onPageEnd in onPause closes the page under the same name.
        MobclickAgent.onPageStart(this.javaClass.simpleName);
        MobclickAgent.onEvent(this, "resume");
    }

    override fun onPause() {
        super.onPause()

        MobclickAgent.onPageEnd(this.javaClass.simpleName);
    }
}

package com.valvidex.babyin.ui.view

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector

import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView

/**
 * Shows one photo whole; two fingers zoom it (up to 3x) and one finger then moves it.
 */
class TouchImageView(context: Context) : SimpleDraweeView(context) {

    private val maxScale = 3f
    private var scale = 1f
    private var lastX = 0f
    private var lastY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            scale = Math.max(1f, Math.min(scale * detector.scaleFactor, maxScale))
            scaleX = scale
            scaleY = scale
            clamp()
            return true
        }
    })

    init {
        hierarchy.actualImageScaleType = ScalingUtils.ScaleType.FIT_CENTER
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress
                && event.pointerCount == 1 && !lastX.isNaN()) {
            translationX += event.rawX - lastX
            translationY += event.rawY - lastY
            clamp()
        }
        // Raw coordinates, since moving the view moves its own coordinates too.
        lastX = event.rawX
        lastY = event.rawY
        if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) {
            // The finger left on the screen goes on from where it is, not from the lifted one.
            lastX = Float.NaN
        }
        return true
    }

    /**
     * Keeps the zoomed photo covering the view's place.
     */
    private fun clamp() {
        val maxX = (scale - 1f) * width / 2
        val maxY = (scale - 1f) * height / 2
        translationX = Math.max(-maxX, Math.min(translationX, maxX))
        translationY = Math.max(-maxY, Math.min(translationY, maxY))
    }

    /**
     * Whether the zoomed photo can still move to show more of its left (direction < 0) or right
     * (direction > 0) side; false when not zoomed.
     */
    fun canScrollHorizontallyFroyo(direction: Int): Boolean {
        if (scale <= 1f) return false
        val maxX = (scale - 1f) * width / 2
        return if (direction < 0) translationX < maxX else translationX > -maxX
    }
}

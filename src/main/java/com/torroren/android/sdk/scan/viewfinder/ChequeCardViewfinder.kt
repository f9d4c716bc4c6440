/*
 * Shows a cheque-card image above the bracket area and, once started, rocks it in 3D without end.
 * layoutAndShow sizes and places the image from the bracket's position and side length, and
 * startAnimations and cancelAnimations start and stop the looping rotations around the X and Y
 * axes.
 */
package com.torroren.android.sdk.scan.viewfinder

import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView
import com.torroren.android.elsewedy.R

class ChequeCardViewfinder(
        private val ctx: Context,
        private val xPos: Float,
        private val yPos: Float,
        private val sideLength: Float) :
        AppCompatImageView(ctx, null) {

    companion object {
        private const val SCALE = 2.7f
        private const val ROTATION_X_MAX = 6.7500005f
        private const val ROTATION_Y_MAX = 2.25f
        private const val ANIMATION_DURATION = 4_000L
    }

    private var rotationXAnimator: ObjectAnimator? = null
    private var rotationYAnimator: ObjectAnimator? = null

    init {
        setImageResource(R.drawable.viewfinder_cheque_card)
    }

    /**
     * Example with sideLength 720 and xPos 180: offset is 194.4, so x is 374.4 and y is yPos minus
     * 97.2; in left-to-right layouts x becomes -374.4. The width equals the side length and the
     * height keeps the drawable's own aspect ratio, then the view is drawn 2.7 times larger around
     * its pivot.
     */
    fun layoutAndShow() {
        layoutParams.width = sideLength.toInt()
        layoutParams.height = (drawable.intrinsicHeight.toFloat() / drawable.intrinsicWidth * sideLength).toInt()

        val offset = sideLength * 0.1f * SCALE
        val x = xPos + offset
        val y = yPos - (sideLength * 0.05f * SCALE)

        this.x = if (ctx.resources.getBoolean(R.bool.is_right_to_left)) +x else -x
        this.y = +y

        scaleX = SCALE
        scaleY = SCALE

        requestLayout()
        this@ChequeCardViewfinder.visibility = View.VISIBLE
    }

    fun cancelAnimations() {
        rotationXAnimator?.cancel()
        rotationYAnimator?.cancel()
    }

    fun startAnimations() {
        requestLayout()
        this@ChequeCardViewfinder.visibility = View.VISIBLE

        // The eight values are spread evenly over 4 s: hold level, tilt to -6.75°, come back,
        // hold, tilt to +6.75°, come back, hold, then restart.
        rotationXAnimator = ObjectAnimator.ofFloat(this, "rotationX",
                0f, 0f, -ROTATION_X_MAX, 0f, 0f, +ROTATION_X_MAX, 0f, 0f).apply {
            duration = ANIMATION_DURATION
            interpolator = LinearInterpolator()
            repeatMode = ObjectAnimator.RESTART
            repeatCount = ObjectAnimator.INFINITE
        }

        rotationYAnimator = ObjectAnimator.ofFloat(this, "rotationY",
                0f, 0f, -ROTATION_Y_MAX, 0f, 0f, +ROTATION_Y_MAX, 0f, 0f).apply {
            duration = ANIMATION_DURATION
            interpolator = LinearInterpolator()
            repeatMode = ObjectAnimator.RESTART
            repeatCount = ObjectAnimator.INFINITE
        }

        rotationXAnimator?.start()
        rotationYAnimator?.start()
    }
}

/*
 * Shows a label template image above the bracket area with optional text drawn over it, and rocks
 * it in 3D like the cheque card but with tilts twice as large. layoutAndShow sizes and places it,
 * setText stores the text that onDraw paints, and startAnimations and cancelAnimations control the
 * looping rotations.
 */
package com.torroren.android.sdk.scan.viewfinder

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView
import com.torroren.android.elsewedy.R

internal class LabelViewfinder(
        private val ctx: Context,
        private val xPos: Float,
        private val yPos: Float,
        private val sideLength: Float) :
        AppCompatImageView(ctx, null) {

    companion object {
        private const val SCALE = 1.5f
        private const val ROTATION_X_MAX = 13.500001f

        private const val ROTATION_Y_MAX = 4.5f
        private const val ANIMATION_DURATION = 4_000L
    }

    private var rotationXAnimator: ObjectAnimator? = null
    private var rotationYAnimator: ObjectAnimator? = null

    private var text: String? = null

    init {
        setImageResource(R.drawable.viewfinder_label_template)
    }

    /**
     * Places the text label next to the card and shows it
     */
    fun layoutAndShow() {
        // Unlike the cheque card, the enlargement goes into the layout size rather than scaleX and
        // scaleY. Example with sideLength 720: targetSize is 1080, x is xPos plus 10.8 and y is
        // yPos minus 248.4.
        val targetSize = sideLength * SCALE

        layoutParams.width = targetSize.toInt()
        layoutParams.height = (drawable.intrinsicHeight.toFloat() / drawable.intrinsicWidth * targetSize).toInt()

        val offset = targetSize * 0.01f
        val x = xPos + offset
        val y = yPos - (targetSize * 0.23f)

        // In left-to-right layouts x is negated, the same as in ChequeCardViewfinder.
        this.x = if (ctx.resources.getBoolean(R.bool.is_right_to_left)) +x else -x
        this.y = +y

        requestLayout()
        this@LabelViewfinder.visibility = View.VISIBLE
    }

    fun cancelAnimations() {
        rotationXAnimator?.cancel()
        rotationYAnimator?.cancel()
    }

    fun startAnimations() {
        requestLayout()
        this@LabelViewfinder.visibility = View.VISIBLE

        // Eight evenly spaced values over 4 s: hold level, tilt to -13.5° and back, hold, tilt to
        // +13.5° and back, hold, then restart.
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

    /**
     * This only stores the text; showMessage in BracketScanOverlay calls invalidate afterwards.
     */
    fun setText(value: String?) {
        text = value
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        val text = this.text
        if (text != null) {
            val paint = Paint().apply {
                color = Color.WHITE
                // With sideLength 720 the text is 80 px tall.
                textSize = sideLength / 9f
            }

            // The text starts at about 54% of the view's width, with its baseline at about 77% of
            // its height.
            canvas?.drawText(text, width / 1.85f, height / 1.3f, paint)

            // Force redraw
            invalidate()
        }
    }
}

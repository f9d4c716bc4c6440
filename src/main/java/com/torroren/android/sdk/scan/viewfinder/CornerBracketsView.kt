/*
 * Draws four L-shaped corner marks in one colour around a box as wide as sideLength and
 * aspectRatio times as tall, centred vertically in the square at xPos, yPos. Its entry animation
 * pulses the alpha without end and scales the view in, then calls back when the vertical scale
 * ends. cancelAnimations stops all three animators.
 */
package com.torroren.android.sdk.scan.viewfinder

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import com.torroren.android.elsewedy.R

class CornerBracketsView(
        private val ctx: Context,
        private val color: Int,
        private val xPos: Float,
        private val yPos: Float,
        private val sideLength: Float,
        private val aspectRatio: Float) : View(ctx) {

    /**
     * With sideLength 720 the stroke is 14 px and each corner arm is 180 px; both are cut down to
     * whole pixels.
     */
    private val strokeWidth = (sideLength / 50).toInt()
    private val cornerLength = (sideLength / 4).toInt()

    private var scaleXAnimator: ObjectAnimator? = null
    private var scaleYAnimator: ObjectAnimator? = null

    private var alphaAnimator: ObjectAnimator? = null

    init {
        layoutParams = ViewGroup.LayoutParams(sideLength.toInt(), (sideLength * aspectRatio).toInt())

        val x = xPos
        // This offset centres the shorter box inside the square: with aspectRatio 0.7 and a side
        // of 720 it places the box 108 px below yPos.
        val y = (1 - aspectRatio) * sideLength / 2 + yPos

        // The sign flip is the reverse of the one in ChequeCardViewfinder and LabelViewfinder:
        // here x is negated when right-to-left.
        this.x = if (ctx.resources.getBoolean(R.bool.is_right_to_left)) -x else +x
        this.y = +y
    }

    fun cancelAnimations() {
        scaleXAnimator?.cancel()
        scaleYAnimator?.cancel()
        alphaAnimator?.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())

        val paint = Paint().apply {
            color = this@CornerBracketsView.color
            style = Paint.Style.STROKE
            strokeWidth = this@CornerBracketsView.strokeWidth.toFloat()
            isAntiAlias = true
        }

        // The path is never reset between corners, so each drawPath call strokes every corner
        // added so far, and the last call covers all four.
        val path = Path()

        // Draw top left corner
        path.moveTo(rect.left, rect.top + cornerLength)
        path.lineTo(rect.left, rect.top)
        path.lineTo(rect.left + cornerLength, rect.top)

        canvas.drawPath(path, paint)

        // Draw top right corner
        path.moveTo(rect.right, rect.top + cornerLength)
        path.lineTo(rect.right, rect.top)
        path.lineTo(rect.right - cornerLength, rect.top)

        canvas.drawPath(path, paint)

        // Draw bottom right corner
        path.moveTo(rect.right, rect.bottom - cornerLength)
        path.lineTo(rect.right, rect.bottom)
        path.lineTo(rect.right - cornerLength, rect.bottom)

        canvas.drawPath(path, paint)

        // Draw bottom left corner
        path.moveTo(rect.left, rect.bottom - cornerLength)
        path.lineTo(rect.left, rect.bottom)
        path.lineTo(rect.left + cornerLength, rect.bottom)

        canvas.drawPath(path, paint)
    }

    fun playEntryAnimation(animationEnd: () -> (Unit)) {
        requestLayout()
        this@CornerBracketsView.visibility = View.VISIBLE

        // Alpha goes from 0.25 to 1 and back every 500 ms until cancelAnimations stops it.
        alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 0.25f, 1f).apply {
            duration = 500L
            repeatMode = ObjectAnimator.REVERSE
            repeatCount = ObjectAnimator.INFINITE
            start()
        }

        scaleXAnimator = ObjectAnimator.ofFloat(this, "scaleX", 0.1f, 1.2f, 1f).apply {
            duration = 500L
            start()
        }

        // Only the vertical scale carries the listener, so animationEnd runs once, when both 500
        // ms scales finish together or when this animator is cancelled.
        scaleYAnimator = ObjectAnimator.ofFloat(this, "scaleY", 0.1f, 1.2f, 1f).apply {
            duration = 500L

            addListener(AnimationEndListener(animationEnd))

            start()
        }
    }

    /**
     * Animator calls onAnimationEnd after onAnimationCancel, so onEnd runs on cancellation as well
     * as on normal completion.
     */
    private class AnimationEndListener(private val onEnd: () -> (Unit)) : Animator.AnimatorListener {
        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            this.onEnd.invoke()
        }

        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
        }
    }
}

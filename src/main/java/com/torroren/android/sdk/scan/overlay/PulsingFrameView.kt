/*
 * Draws a rounded-square scan frame that can pulse in scale. It has a thin dashed outline whose
 * pattern moves, and a thicker outline in a second pattern drawn over it. A 0-to-25 value animator
 * drives the dash phase and invalidates the view each frame; it is started from onDraw, so it
 * restarts whenever the view is drawn after cancelAnimations. startPulse runs two scale animators;
 * stop and cancelAnimations cancel them and reset the scale, and only cancelAnimations also
 * cancels the dash animator. Drawing objects are held in one object that every instance shares.
 */
package com.torroren.android.sdk.scan.overlay

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator

import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.scan.v.ScanMode
import com.torroren.android.sdk.scan.viewfinder.DashEffectCache

import java.util.concurrent.atomic.AtomicBoolean

class PulsingFrameView(
    private val ctx: Context,
    private val mColor: Int,
    private val mActiveColor: Int,
    private val mLeft: Float,
    private val mTop: Float,
    private val mSize: Float,
    private val mAspectRatio: Float = 1.0f
) : View(ctx) {
    private var mPulseXAnimator: ObjectAnimator? = null
    private var mPulseYAnimator: ObjectAnimator? = null
    private var mDashPhase = 0.0f
    /**
     * Read on each draw to choose the dash colour. setDashVisible changes only this flag, so the
     * change shows on the next frame, which the running dash animator triggers.
     */
    private val mDashVisible = AtomicBoolean(false)
    private var mDashAnimator: ValueAnimator

    private object FrameHolder {
        val paint = Paint()
        val referenceRect = RectF(0.0f, 0.0f, 300.0f, 300.0f)
        val targetRect = RectF()
        val dashRect = RectF()
        val dashPath = Path()
        val dashEffect = DashEffectCache()
        val bracketRect = RectF()
        val bracketPath = Path()
        val bracketEffect = DashEffectCache()
    }

    init {
        setLayoutParams(ViewGroup.LayoutParams(mSize.toInt(), (mSize * mAspectRatio).toInt()))
        x = if (ctx.resources.getBoolean(R.bool.is_right_to_left)) -mLeft else mLeft
        y = (1 - mAspectRatio) * mSize / 2 + mTop
        // Linear, 500 ms, restarting at 0 forever, so the phase moves at 50 units per second and
        // jumps back after each 25.
        mDashAnimator = ValueAnimator.ofFloat(0.0f, 25.0f)
        mDashAnimator.duration = 500L
        mDashAnimator.interpolator = LinearInterpolator()
        mDashAnimator.repeatMode = ValueAnimator.RESTART
        // Moves the dash phase so the dashed outline appears to run around the frame.
        mDashAnimator.addUpdateListener { valueAnimator ->
            mDashPhase = valueAnimator.animatedValue as Float
            invalidate()
        }
        mDashAnimator.repeatCount = ValueAnimator.INFINITE
    }

    fun cancelAnimations() {
        mPulseXAnimator?.cancel()
        mPulseYAnimator?.cancel()
        // Cancelling leaves scaleX and scaleY at their mid-pulse values, so they are put back to 1
        // here.
        scaleX = 1.0f
        scaleY = 1.0f
        mDashAnimator.cancel()
    }

    fun startPulse() {
        requestLayout()
        visibility = View.VISIBLE
        alpha = 1.0f
        // Keyframes are 1.0, 0.9, 1.0, 1.1 over 500 ms. With REVERSE repeats, the next cycle plays
        // 1.1, 1.0, 0.9, 1.0, so the frame shrinks and grows around its resting size.
        mPulseXAnimator = ObjectAnimator.ofFloat(this, "scaleX", 1.0f, 0.9f, 1.0f, 1.1f)
        mPulseXAnimator?.duration = 500L
        mPulseXAnimator?.repeatMode = ValueAnimator.REVERSE
        mPulseXAnimator?.repeatCount = ValueAnimator.INFINITE
        mPulseXAnimator?.start()
        // The Y animator repeats the X keyframes and timing and starts right after it, which keeps
        // the two axes in step.
        mPulseYAnimator = ObjectAnimator.ofFloat(this, "scaleY", 1.0f, 0.9f, 1.0f, 1.1f)
        mPulseYAnimator?.duration = 500L
        mPulseYAnimator?.repeatMode = ValueAnimator.REVERSE
        mPulseYAnimator?.repeatCount = ValueAnimator.INFINITE
        mPulseYAnimator?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
            }
        })
        mPulseYAnimator?.start()
    }

    /**
     * Unlike cancelAnimations, this leaves the dash animator running.
     */
    fun stop() {
        mPulseXAnimator?.cancel()
        mPulseYAnimator?.cancel()
        scaleX = 1.0f
        scaleY = 1.0f
    }

    fun setDashVisible(visible: Boolean) {
        mDashVisible.set(visible)
    }

    override fun onDraw(canvas: Canvas) {
        // Because the update listener invalidates, starting here keeps the view redrawing every
        // frame for as long as the animator runs.
        if (!mDashAnimator.isRunning) {
            mDashAnimator.start()
        }
        val viewRect = RectF(0.0f, 0.0f, width.toFloat(), height.toFloat())
        val paint = FrameHolder.paint
        canvas.save()
        val targetRect = FrameHolder.targetRect
        val scanMode = ScanMode.AspectFit
        val referenceRect = FrameHolder.referenceRect
        if (referenceRect != viewRect) {
            if (scanMode == ScanMode.Stretch) {
                targetRect.set(viewRect)
            } else {
                // For a 150 by 300 view, scale is min(0.5, 1.0) = 0.5, so the target is 150 by 150
                // at y 75 to 225.
                val scale = Math.min(Math.abs(viewRect.width() / referenceRect.width()), Math.abs(viewRect.height() / referenceRect.height()))
                val scaledWidth = Math.abs(referenceRect.width() * scale)
                val scaledHeight = Math.abs(referenceRect.height() * scale)
                val centerX = viewRect.centerX()
                val halfWidth = scaledWidth / 2f
                val centerY = viewRect.centerY()
                val halfHeight = scaledHeight / 2f
                targetRect.set(centerX - halfWidth, centerY - halfHeight, viewRect.centerX() + halfWidth, viewRect.centerY() + halfHeight)
            }
        } else {
            targetRect.set(referenceRect)
        }
        // Drawing below uses a 300x300 design space.
        canvas.translate(targetRect.left, targetRect.top)
        canvas.scale(targetRect.width() / 300.0f, targetRect.height() / 300.0f)
        FrameHolder.dashRect.set(4.0f, 4.0f, 296.0f, 296.0f)
        val path = FrameHolder.dashPath
        path.reset()
        // The outline is a square inset 4 units from each edge, with corner arcs ending 36.75
        // units along each side, so the 5- and 8-unit strokes stay inside the 300-unit box. The
        // path starts partway down the left side, which is where the dash pattern begins.
        path.moveTo(4.0f, 54.65f)
        path.lineTo(4.0f, 245.35f)
        path.lineTo(4.0f, 259.25f)
        path.cubicTo(4.0f, 279.55f, 20.45f, 296.0f, 40.75f, 296.0f)
        path.lineTo(54.65f, 296.0f)
        path.lineTo(245.35f, 296.0f)
        path.lineTo(259.25f, 296.0f)
        path.cubicTo(279.55f, 296.0f, 296.0f, 279.55f, 296.0f, 259.25f)
        path.lineTo(296.0f, 245.35f)
        path.lineTo(296.0f, 54.65f)
        path.lineTo(296.0f, 40.75f)
        path.cubicTo(296.0f, 20.45f, 279.55f, 4.0f, 259.25f, 4.0f)
        path.lineTo(245.35f, 4.0f)
        path.lineTo(54.65f, 4.0f)
        path.lineTo(40.75f, 4.0f)
        path.cubicTo(20.45f, 4.0f, 4.0f, 20.45f, 4.0f, 40.75f)
        path.lineTo(4.0f, 54.65f)
        path.close()
        // paint.reset() clears state left over from the previous stroke, because the paint is
        // shared.
        paint.reset()
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.strokeWidth = 5.0f
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeMiter = 10.0f
        // Only the third argument changes between frames, so each redraw moves the pattern along
        // the path.
        paint.pathEffect = FrameHolder.dashEffect.getDashEffect(0.0f, 13.0f, mDashPhase)
        canvas.save()
        paint.style = Paint.Style.STROKE
        // A hidden dash outline is still drawn, but fully transparent, so it cannot be seen.
        paint.color = if (mDashVisible.get()) mActiveColor else Color.TRANSPARENT
        canvas.drawPath(path, paint)
        canvas.restore()
        // The second outline has the same geometry as the first, redrawn with a wider stroke, a
        // fixed pattern and mColor.
        FrameHolder.bracketRect.set(4.0f, 4.0f, 296.0f, 296.0f)
        val bracketPath = FrameHolder.bracketPath
        bracketPath.reset()
        bracketPath.moveTo(4.0f, 54.65f)
        bracketPath.lineTo(4.0f, 245.35f)
        bracketPath.lineTo(4.0f, 259.25f)
        bracketPath.cubicTo(4.0f, 279.55f, 20.45f, 296.0f, 40.75f, 296.0f)
        bracketPath.lineTo(54.65f, 296.0f)
        bracketPath.lineTo(245.35f, 296.0f)
        bracketPath.lineTo(259.25f, 296.0f)
        bracketPath.cubicTo(279.55f, 296.0f, 296.0f, 279.55f, 296.0f, 259.25f)
        bracketPath.lineTo(296.0f, 245.35f)
        bracketPath.lineTo(296.0f, 54.65f)
        bracketPath.lineTo(296.0f, 40.75f)
        bracketPath.cubicTo(296.0f, 20.45f, 279.55f, 4.0f, 259.25f, 4.0f)
        bracketPath.lineTo(245.35f, 4.0f)
        bracketPath.lineTo(54.65f, 4.0f)
        bracketPath.lineTo(40.75f, 4.0f)
        bracketPath.cubicTo(20.45f, 4.0f, 4.0f, 20.45f, 4.0f, 40.75f)
        bracketPath.lineTo(4.0f, 54.65f)
        bracketPath.close()
        paint.reset()
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.strokeWidth = 8.0f
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeMiter = 10.0f
        // The outline is about 1105 units long (four straight runs of 218.5 plus four quarter arcs
        // of radius 36.75, about 57.7 each), and 86 + 190 = 276 is close to a quarter of that,
        // giving one pattern repeat per side.
        paint.pathEffect = FrameHolder.bracketEffect.getDashEffect(86.0f, 190.0f, 85.5f)
        canvas.save()
        paint.style = Paint.Style.STROKE
        paint.color = mColor
        canvas.drawPath(bracketPath, paint)
        canvas.restore()
        // Undoes the outer save, removing the fit translation and scale.
        canvas.restore()
    }
}

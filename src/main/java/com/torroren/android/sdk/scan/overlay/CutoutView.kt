/*
 * Draws a full-screen translucent white veil with a rounded-rectangle hole punched through it, and
 * fades the whole view in or out. The hole is erased with a CLEAR transfer mode on a software
 * layer, and its horizontal coordinates are negated when the right-to-left resource is set. The
 * two fade methods share one animator field, so each one cancels the other.
 */
package com.torroren.android.sdk.scan.overlay

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.View
import android.view.ViewGroup

import com.torroren.android.elsewedy.R

class CutoutView(
    private val ctx: Context,
    private val mLeft: Float,
    private val mTop: Float,
    private val mSize: Float,
    depth: Float = 0.0f
) : View(ctx) {
    private var mAnimator: ObjectAnimator? = null

    private object PaintHolder {
        val paint = Paint()
    }

    init {
        setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun fadeIn() {
        mAnimator?.cancel()
        // Starting from the previous animator's value avoids a jump when a fade-out is
        // interrupted. With no earlier animator, the fade starts at 0.
        val startValue = (mAnimator?.animatedValue ?: 0.0f) as Float
        mAnimator = ObjectAnimator.ofFloat(this, "alpha", startValue, 1.0f)
        mAnimator?.duration = 300L
        mAnimator?.start()
    }

    fun fadeOut() {
        mAnimator?.cancel()
        val startValue = (mAnimator?.animatedValue ?: 1.0f) as Float
        mAnimator = ObjectAnimator.ofFloat(this, "alpha", startValue, 0.0f)
        mAnimator?.duration = 300L
        mAnimator?.start()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.parseColor("#BBFFFFFF"))
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        val paint = PaintHolder.paint
        paint.color = 0xffffff
        paint.alpha = 0
        paint.isAntiAlias = true
        paint.color = Color.TRANSPARENT
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        // With mLeft 100 and mSize 200 in left-to-right layout, the hole spans x 70 to 330, adding
        // 30 of padding on each side.
        val left = if (ctx.resources.getBoolean(R.bool.is_right_to_left)) -mLeft + 30 else mLeft - 30
        val padding = 30f
        canvas.drawRoundRect(left, mTop - padding, if (ctx.resources.getBoolean(R.bool.is_right_to_left)) -mLeft - padding - mSize else mLeft + mSize + padding, mTop + mSize + padding, 90.0f, 90.0f, paint)
    }
}

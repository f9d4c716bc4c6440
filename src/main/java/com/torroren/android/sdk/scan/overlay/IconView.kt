/*
 * Places a small view at a given offset and strokes a fixed closed curved outline in one colour
 * with a dashed paint. The init block sizes and positions the view. onDraw fits a 1000-unit
 * reference square into the view, then maps an 80-unit design space onto it. Drawing objects live
 * in one holder object that every instance shares, so each draw resets the path and paint before
 * use.
 */
package com.torroren.android.sdk.scan.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup

import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.scan.v.ScanMode
import com.torroren.android.sdk.scan.viewfinder.DashEffectCache
import com.torroren.android.util.display.DisplayUtils

class IconView(
    private val ctx: Context,
    private val mColor: Int,
    private val mLeft: Float,
    private val mTop: Float,
    private val mSize: Float,
    private val mAspectRatio: Float = 1.0f
) : View(ctx) {

    private object IconHolder {
        val paint = Paint()
        val referenceRect = RectF(0.0f, 0.0f, 1000.0f, 1000.0f)
        val displayRect = RectF()
        val iconRect = RectF()
        val iconPath = Path()
        val dashEffect = DashEffectCache()
    }

    init {
        // Height is mSize times mAspectRatio, and y shifts by half the lost height, which keeps
        // the view centred in its mSize square: mSize 200 and ratio 0.5 give height 100 and y =
        // mTop + 50.
        setLayoutParams(ViewGroup.LayoutParams(mSize.toInt(), (mSize * mAspectRatio).toInt()))
        x = if (ctx.resources.getBoolean(R.bool.is_right_to_left)) -mLeft else mLeft
        y = (1 - mAspectRatio) * mSize / 2 + mTop
    }

    override fun onDraw(canvas: Canvas) {
        val viewRect = RectF(0.0f, 0.0f, width.toFloat(), height.toFloat())
        val paint = IconHolder.paint
        canvas.save()
        val targetRect = IconHolder.displayRect
        val scanMode = ScanMode.AspectFit
        val referenceRect = IconHolder.referenceRect
        if (referenceRect != viewRect) {
            if (scanMode == ScanMode.Stretch) {
                targetRect.set(viewRect)
            } else {
                // For a 200 by 100 view, scale is min(0.2, 0.1) = 0.1, giving a 100 by 100 target
                // centred at x 50 to 150.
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
        // The path's coordinates lie near 97 to 127 horizontally and 60 to 96 vertically, beyond
        // the 80-unit space, so this negative offset pulls the outline back into the view.
        canvas.translate(targetRect.left - (targetRect.width() / 1.12f), targetRect.top - (targetRect.height() / 2.2f))
        canvas.scale(targetRect.width() / 80.0f, targetRect.height() / 80.0f)
        val iconRect = IconHolder.iconRect
        iconRect.set(97.5f, 60.5f, 126.5f, 95.5f)
        val path = IconHolder.iconPath
        path.reset()
        path.moveTo(126.49f, 66.92f)
        path.cubicTo(126.5f, 67.22f, 126.5f, 67.51f, 126.5f, 67.81f)
        path.cubicTo(126.5f, 79.37f, 120.74f, 89.55f, 112.0f, 95.5f)
        path.cubicTo(103.26f, 89.56f, 97.5f, 79.37f, 97.5f, 67.81f)
        path.cubicTo(97.5f, 67.51f, 97.5f, 67.2f, 97.51f, 66.9f)
        path.cubicTo(103.03f, 66.54f, 108.02f, 64.17f, 111.79f, 60.5f)
        path.cubicTo(115.66f, 64.26f, 120.8f, 66.66f, 126.49f, 66.92f)
        path.close()
        paint.reset()
        paint.flags = Paint.ANTI_ALIAS_FLAG
        // The canvas scale also applies to this width, so the drawn stroke grows with the view as
        // well as with the value from DisplayUtils.
        paint.strokeWidth = DisplayUtils.getScreenSize(ctx) / 2000.0f
        paint.strokeMiter = 20.0f
        paint.pathEffect = IconHolder.dashEffect.getDashEffect(2.0f, 2.0f, 0.0f)
        canvas.save()
        paint.style = Paint.Style.STROKE
        paint.color = mColor
        canvas.drawPath(path, paint)
        canvas.restore()
        // Balances the save made before the translate, so the transform does not reach later
        // drawing on this canvas.
        canvas.restore()
    }
}

/*
 * Provides the base for a scan overlay that draws a square bracket over the camera preview and
 * plays a result animation on it. attachCameraPreview stores the preview and callback and, once
 * the slit has been laid out, derives the bracket size and its offsets from the screen size.
 * measureRegion later turns those values into a RectF normalized to the preview and passes it to
 * the callback it is given. The geometry starts at zero, so measureRegion must run after
 * attachCameraPreview's posted block or the region comes out empty. Subclasses supply the rating,
 * message and scan-start handling.
 */
package com.torroren.android.sdk.scan.v

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.RectF
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.torroren.android.core.util.log.Logger
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.scan.session.DistanceRating
import com.torroren.android.util.display.DisplayUtils
import com.torroren.avcore.dtos.AuthenticationResult
import kotlin.math.abs

abstract class BracketOverlay(
    val context: Context,
    val displayRotation: Int,
    val branding: AvBranding,
    val ivBracketCheck: ImageView,
    val rlCameraSlit: RelativeLayout,
    val rlBracketLoading: RelativeLayout,
    val rlBracketPreview: RelativeLayout,
) {
    lateinit var cameraPreview: View
    lateinit var regionOfInterest: (RectF) -> Unit

    private var scaleXAnimator: ObjectAnimator? = null
    private var scaleYAnimator: ObjectAnimator? = null
    private var alphaAnimator: ObjectAnimator? = null

    val bracketCheck get() = ivBracketCheck
    val cameraSlit get() = rlCameraSlit
    val bracketLoading get() = rlBracketLoading
    val bracketPreview get() = rlBracketPreview

    /**
     * The screen dimension is divided by this value, so the default 1.5 makes the bracket
     * two-thirds of the screen width, or of the height when rotated.
     */
    var scaleFactor: Float
    var bracketSize: Float
    var offsetX: Float
    var offsetY: Float
    /**
     * This is off by default, and in that case showResult skips the animation and invokes its
     * callback at once.
     */
    var animationEnabled: Boolean

    init {
        animationEnabled = false
        bracketSize = 0f
        offsetX = 0f
        offsetY = 0f
        scaleFactor = 1.5f
        ivBracketCheck.visibility = View.INVISIBLE
    }

    open fun reset() {
        ivBracketCheck.visibility = View.INVISIBLE
        rlBracketLoading.removeAllViews()
        rlBracketPreview.removeAllViews()
        alphaAnimator?.cancel()
        scaleXAnimator?.cancel()
        scaleYAnimator?.cancel()
    }

    abstract fun handleEvent(rating: DistanceRating?)
    abstract fun showMessage(message: String)
    abstract fun onScanStarted()
    open fun showResult(authenticationResult: AuthenticationResult, animationEndCallback: () -> Unit) {
        if (animationEnabled.not()) {
            animationEndCallback()
            return
        }

        ivBracketCheck.visibility = View.VISIBLE

        val backgroundResource =
            when (authenticationResult) {
                // Any result other than AUTHENTIC or NOT_AUTHENTIC falls to the blue cross.
                AuthenticationResult.AUTHENTIC -> branding.bracketCheck(context)
                AuthenticationResult.NOT_AUTHENTIC -> branding.bracketCrossRed(context)
                else -> branding.bracketCrossBlue(context)
            }

        ivBracketCheck.setBackgroundResource(backgroundResource)
        ivBracketCheck.requestLayout()
        ivBracketCheck.alpha = 1f

        // All three animators run for 1400 ms and start together. The icon fades from fully opaque
        // to invisible, while the scale keyframes below are evenly spaced, 280 ms apart across six
        // values: they pop to 1.2, dip to 0.7 and then grow to 4.
        alphaAnimator = ObjectAnimator.ofFloat(ivBracketCheck, "alpha", 1f, 0.8f, 0.7f, 0f).apply {
            duration = 1400
        }
        alphaAnimator?.start()

        scaleXAnimator = ObjectAnimator.ofFloat(ivBracketCheck, "scaleX", 0f, 1.2f, 1.2f, 0.7f, 2f, 4f).apply {
            duration = 1400
        }
        scaleXAnimator?.start()

        scaleYAnimator = ObjectAnimator.ofFloat(ivBracketCheck, "scaleY", 0f, 1.2f, 1.2f, 0.7f, 2f, 4f).apply {
            duration = 1400
        }
        // Only the scaleY animator is given the end listener with the callback; the three
        // animators share one duration, so its end stands for the whole sequence.
        scaleYAnimator?.addListener(AnimationEndListener(animationEndCallback))
        scaleYAnimator?.start()
    }

    open fun attachCameraPreview(
        cameraPreview: View,
        regionOfInterest: ((RectF) -> Unit),
    ) {
        this.cameraPreview = cameraPreview
        this.regionOfInterest = regionOfInterest

        rlCameraSlit.requestLayout()
        rlCameraSlit.post {
            // At 90 or 270 degrees the screen height takes the place of the width and the slit's
            // width takes the place of its height. For example, width 1080 gives bracket 720,
            // offsetX 540 − 360 = 180.
            if (displayRotation == 90 || displayRotation == 270) {
                bracketSize = (DisplayUtils.getScreenHeight(context) / scaleFactor)
                offsetX = (DisplayUtils.getScreenHeight(context) / 2f) - (bracketSize / 2)
                // offsetY centres the bracket inside the slit rather than the screen, using the
                // slit's width in this rotated case.
                offsetY = (rlCameraSlit.width / 2) - (bracketSize / 2)
            } else {
                bracketSize = (DisplayUtils.getScreenWidth(context) / scaleFactor)
                offsetX = (DisplayUtils.getScreenWidth(context) / 2f) - (bracketSize / 2)
                offsetY = (rlCameraSlit.height / 2) - (bracketSize / 2)
            }
        }
    }

    fun measureRegion(
        cameraPreview: View,
        regionOfInterest: ((RectF) -> Unit),
    ) {
        cameraPreview.requestLayout()
        // Position and size are read after the posted layout pass, so they are not still zero.
        cameraPreview.post {
            val previewX = cameraPreview.x.toInt()
            val previewY = cameraPreview.y.toInt()

            var previewWidth = cameraPreview.width
            var previewHeight = cameraPreview.height
            Logger.tag(this::class.java).d("Rotation of $displayRotation, preview dimensions ${previewWidth}x$previewHeight at location $previewX,$previewY")
            // Swap the dimensions when the display is rotated by 90 or 270 degrees.
            if (displayRotation == 90 || displayRotation == 270) {
                previewWidth = cameraPreview.height
                previewHeight = cameraPreview.width
            }

            // The region is normalized to the preview size.
            val regionWidth = bracketSize / previewWidth
            val regionHeight = bracketSize / previewHeight

            // previewX and offsetX are screen pixels, and dividing by previewWidth normalizes
            // them. Example: previewX −100, offsetX 180, bracketSize 720 and previewWidth 1280
            // give regionWidth 0.5625, rawCenterX 280 and centerX 0.21875 + 0.28125 = 0.5, so left
            // is 0.21875 and right is 0.78125.
            val rawCenterX =
                if (previewX < 0) abs(previewX) + offsetX
                else abs(previewX - offsetX)
            val centerX = rawCenterX / previewWidth + (regionWidth / 2)
            val left = centerX - (regionWidth / 2)
            val right = centerX + (regionWidth / 2)

            val rawCenterY =
                if (previewY < 0) abs(previewY) + offsetY
                else abs(previewY - offsetY)
            val centerY = rawCenterY / previewHeight + (regionHeight / 2)
            val top = centerY - (regionHeight / 2)
            val bottom = centerY + (regionHeight / 2)

            val region = RectF(left, top, right, bottom)
            // This uses the callback passed to this method, not the one stored by
            // attachCameraPreview.
            regionOfInterest(region)
            Logger.tag(this::class.java).e(
                "RegionOfInterest measured: centerX %.3f centerY %.3f width %.3f height %.3f",
                region.centerX(), region.centerY(), region.width(), region.height(),
            )
        }
    }

    /**
     * Unlike reset, this leaves the check icon's visibility and any running animators untouched.
     */
    fun clearViews() {
        rlBracketLoading.removeAllViews()
        rlBracketPreview.removeAllViews()
    }
}

/*
 * Draws an assisted scanning bracket over the camera preview. When a scan starts it builds a
 * cutout, a pulsing frame and an icon in the preview container, grows the frame in with a short
 * scale animation and then starts its pulse. Each distance event shows the frame's dash and fades
 * the cutout in, and a 900 ms timer, restarted by every later event, hides them once events stop.
 * With the scan assistant enabled, the camera preview gets an orbit path animator that showMessage
 * restarts, and reset cancels the animations after the base reset.
 */
package com.torroren.android.sdk.scan.overlay

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Path
import android.graphics.RectF
import android.os.CountDownTimer
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import com.torroren.android.core.util.log.Logger
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.scan.session.DistanceRating
import com.torroren.android.sdk.scan.v.BracketOverlay
import com.torroren.avcore.dtos.AuthenticationResult

@SuppressLint("ViewConstructor")
internal class AssistedBracketView(
    context: Context,
    displayRotation: Int,
    branding: AvBranding,
    private val scanAssistantEnabled: Boolean,
    ivBracketCheck: ImageView,
    rlCameraSlit: RelativeLayout,
    rlBracketLoading: RelativeLayout,
    rlBracketPreview: RelativeLayout
) : BracketOverlay(
    context,
    displayRotation,
    branding,
    ivBracketCheck,
    rlCameraSlit,
    rlBracketLoading,
    rlBracketPreview
) {

    /**
     * Created anew by each onScanStarted call and null before the first one; every use goes
     * through ?., so calls made before a scan starts skip these views.
     */
    private var checkView: CutoutView? = null
    private var pulseView: PulsingFrameView? = null
    private var loadingView: IconView? = null

    private var introScaleXAnimator: ObjectAnimator? = null
    private var introScaleYAnimator: ObjectAnimator? = null

    private var pathAnimator: ObjectAnimator? = null
    private var finishTimer: CountDownTimer? = null
    /**
     * Path the orbit animator follows; each startOrbitAnimation call adds one counter-clockwise
     * oval to it.
     */
    private val orbitPath = Path()


    init {
        // Overrides the base overlay's scale factor at construction, before any other method here
        // runs.
        scaleFactor = 1.8f
    }

    /**
     * Each cancel is null-safe, so a reset before any scan, or without the scan assistant, only
     * does the base reset.
     */
    override fun reset() {
        super.reset()
        pathAnimator?.cancel()
        introScaleXAnimator?.cancel()
        introScaleYAnimator?.cancel()
        pulseView?.cancelAnimations()
    }

    override fun showResult(authenticationResult: AuthenticationResult, animationEndCallback: () -> Unit) {
        super.showResult(authenticationResult, animationEndCallback)

        // Makes the check image a square matching the pulsing frame's width and position; for
        // example, a 300 px frame at (40, 120) gives a 300 x 300 check at (40, 120).
        pulseView?.let {
            val size = it.width
            bracketCheck.layoutParams.width = size
            bracketCheck.layoutParams.height = size
            bracketCheck.x = it.x
            bracketCheck.y = it.y
        }
    }

    override fun attachCameraPreview(cameraPreview: View, regionOfInterest: (RectF) -> Unit) {
        super.attachCameraPreview(cameraPreview, regionOfInterest)
        // post defers the orbit setup to a later turn of the message queue, after the layout
        // request has been made, so it reads the preview's position and size then.
        if (scanAssistantEnabled) {
            cameraPreview.requestLayout()
            cameraPreview.post { startOrbitAnimation(cameraPreview, this, regionOfInterest) }
        }
    }

    /**
     * Builds a linear 20 s animator that moves the preview's X and Y along orbitPath, repeating
     * forever and restarting from the path's start. It also attaches the region listener but does
     * not start the animator; showMessage starts it.
     */
    private fun startOrbitAnimation(
        cameraPreview: View,
        owner: AssistedBracketView,
        regionOfInterest: (RectF) -> Unit
    ) {
        val rectF = RectF(cameraPreview.x, cameraPreview.y, 0.0f, 0.0f)
        owner.orbitPath.addOval(rectF, Path.Direction.CCW)
        owner.pathAnimator = ObjectAnimator.ofFloat(cameraPreview, View.X, View.Y, owner.orbitPath)
        owner.pathAnimator?.duration = 20000
        owner.pathAnimator?.setRepeatMode(ValueAnimator.RESTART)
        owner.pathAnimator?.setRepeatCount(ValueAnimator.INFINITE)
        owner.pathAnimator?.interpolator = LinearInterpolator()

        owner.pathAnimator?.addUpdateListener(RegionUpdateListener(owner, cameraPreview, regionOfInterest))
        // Moves the preview to x = 0 and half its current y, so a y of 400 becomes 200; the log
        // records the resulting position and size.
        cameraPreview.x = 0f; cameraPreview.y /= 2
        Logger.d(AssistedBracketView::class.java, "${cameraPreview.x}, ${cameraPreview.y}, ${cameraPreview.width}, ${cameraPreview.height}")
    }

    /**
     * The first event creates and starts a 900 ms timer whose 100 ms ticks do nothing; only
     * onFinish acts, hiding the dash and fading the cutout out.
     */
    override fun handleEvent(distanceRating: DistanceRating?) {
        if (finishTimer == null) {
            pulseView?.setDashVisible(true)
            checkView?.fadeIn()
            finishTimer = object : CountDownTimer(900, 100) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    pulseView?.setDashVisible(false)
                    checkView?.fadeOut()
                }
            }.also { it.start() }
        } else {
            // Later events show the feedback again, then cancel and restart the same timer. With
            // events 500 ms apart, the dash stays until 900 ms after the last one.
            pulseView?.setDashVisible(true)
            checkView?.fadeIn()
            finishTimer?.cancel()
            finishTimer?.start()
        }
    }

    override fun onScanStarted() {
        // check view
        checkView = CutoutView(
            context,
            offsetX.toFloat(),
            offsetY.toFloat(),
            bracketSize.toFloat()
        ).also { it.invalidate() }

        // camera frame
        pulseView = PulsingFrameView(
            context,
            Color.WHITE,
            branding.colorPrimary(context),
            offsetX.toFloat(),
            offsetY.toFloat(),
            bracketSize.toFloat()
        ).also { it.invalidate() }

        loadingView = IconView(
            context,
            Color.WHITE,
            offsetX.toFloat(),
            offsetY.toFloat(),
            bracketSize.toFloat()
        ).also { it.invalidate() }

        // Clearing both containers first means a repeated onScanStarted replaces the old views
        // rather than stacking them. The add order puts the cutout at the bottom and the icon on
        // top.
        bracketLoading.removeAllViews()
        bracketPreview.removeAllViews()
        bracketPreview.addView(checkView)
        bracketPreview.addView(pulseView)
        bracketPreview.addView(loadingView)
        // The cutout starts fully transparent but visible, so handleEvent's fadeIn can reveal it.
        checkView?.alpha = 0.0f
        checkView?.visibility = View.VISIBLE
        pulseView?.visibility = View.VISIBLE
        loadingView?.visibility = View.VISIBLE
        bracketPreview.invalidate()

        // The frame grows from 10% to 120%, then settles at 100%, all within 500 ms.
        introScaleXAnimator = ObjectAnimator.ofFloat(pulseView, "scaleX", 0.1f, 1.2f, 1.0f).also {
            it.duration = 500
        }
        introScaleXAnimator?.start()

        introScaleYAnimator = ObjectAnimator.ofFloat(pulseView, "scaleY", 0.1f, 1.2f, 1.0f).also {
            it.duration = 500
        }
        // X and Y share a duration and start together, so one listener marks the end of the intro.
        // Android also calls onAnimationEnd after cancel, so a reset during the intro still
        // measures and starts the pulse; reset cancels the pulse after these animators.
        introScaleYAnimator?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                measureRegion(cameraPreview, regionOfInterest)
                pulseView?.startPulse()

                pulseView?.invalidate()
                loadingView?.invalidate()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
        introScaleYAnimator?.start()
    }

    /**
     * Any message stops the pulse. With the scan assistant enabled, cancel then start restarts the
     * orbit from the beginning of the path, and the first message is what starts it.
     */
    override fun showMessage(slid: String) {
        pulseView?.stop()
        if (scanAssistantEnabled) {
            pathAnimator?.cancel()
            pathAnimator?.start()
        }
    }

}

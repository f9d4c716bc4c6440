/*
 * Drives a bracket-style scan viewfinder over the camera preview, working through the fields it
 * inherits from BracketOverlay. onScanStarted sizes a square area from the screen and the slit,
 * builds the corner brackets, cheque card and label views, and adds them to the preview container.
 * It then plays a scale-in that ends by measuring the region of interest. handleEvent starts one
 * three-second countdown per scan, and when it finishes the card and label begin looping tilts.
 * showMessage puts text into the label, showResult hides the three views and moves the check image
 * over the brackets, and reset cancels every animation and the timer so the next scan starts
 * fresh.
 */
package com.torroren.android.sdk.scan.viewfinder

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.torroren.android.util.display.DisplayUtils
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.scan.v.BracketOverlay
import com.torroren.android.sdk.scan.session.DistanceRating
import com.torroren.avcore.dtos.AuthenticationResult

class BracketScanOverlay(
        context: Context,
        displayRotation: Int,
        branding: AvBranding,
        ivBracketCheck: ImageView,
        rlCameraSlit: RelativeLayout,
        rlBracketLoading: RelativeLayout,
        rlBracketPreview: RelativeLayout) : BracketOverlay(
        context = context,
        displayRotation = displayRotation,
        branding = branding,
        ivBracketCheck = ivBracketCheck,
        rlCameraSlit = rlCameraSlit,
        rlBracketLoading = rlBracketLoading,
        rlBracketPreview = rlBracketPreview) {

    /**
     * The three child views are created anew in each onScanStarted and are null before that, so
     * showMessage, showResult and reset leave them untouched until then.
     */
    private var cornerBrackets: CornerBracketsView? = null
    private var chequeCard: ChequeCardViewfinder? = null
    private var labelView: LabelViewfinder? = null

    /**
     * Null means no countdown has started for the current scan; handleEvent checks for this and
     * reset clears it.
     */
    private var timer: CountDownTimer? = null

    private var introScaleXAnimator: ObjectAnimator? = null
    private var introScaleYAnimator: ObjectAnimator? = null

    init {
        // The check image stays hidden until showResult sizes it and places it over the brackets.
        ivBracketCheck.visibility = View.INVISIBLE
    }

    override fun attachCameraPreview(cameraPreview: View, regionOfInterest: (RectF) -> Unit) {
        super.attachCameraPreview(cameraPreview, regionOfInterest)
    }

    override fun onScanStarted() {
        // At rotation 90 or 270, the screen height and the slit width are used as the reference.
        // Example for the other case: screen width 1080 gives bracketSize 720 and offsetX 180, and
        // a slit height of 1500 gives offsetY 390.
        if (displayRotation == 90 || displayRotation == 270) {
            bracketSize = DisplayUtils.getScreenHeight(context) / 1.5f
            offsetX = (DisplayUtils.getScreenHeight(context) / 2f) - (bracketSize / 2)
            offsetY = (cameraSlit.width / 2) - (bracketSize / 2)
        } else {
            bracketSize = DisplayUtils.getScreenWidth(context) / 1.5f
            offsetX = (DisplayUtils.getScreenWidth(context) / 2f) - (bracketSize / 2)
            offsetY = (cameraSlit.height / 2) - (bracketSize / 2)
        }

        cornerBrackets = CornerBracketsView(
                ctx = context,
                color = Color.parseColor("#fece0f"),
                xPos = offsetX,
                yPos = offsetY,
                sideLength = bracketSize,
                aspectRatio = 0.7f)

        chequeCard = ChequeCardViewfinder(
                ctx = context,
                xPos = offsetX,
                yPos = offsetY,
                sideLength = bracketSize)

        labelView = LabelViewfinder(
                ctx = context,
                xPos = offsetX,
                yPos = offsetY,
                sideLength = bracketSize)
                .apply {
                    setColorFilter(Color.WHITE)
                }

        with(bracketLoading) {
            this.removeAllViews()
        }

        // Removing all children first keeps a repeated onScanStarted from stacking old views under
        // the new ones.
        with(bracketPreview) {
            this.removeAllViews()
            this.addView(this@BracketScanOverlay.cornerBrackets)
            this.addView(this@BracketScanOverlay.chequeCard)
            this.addView(this@BracketScanOverlay.labelView)
        }

        // All views start hidden; each one becomes visible only when its own layout or entry
        // animation runs.
        bracketCheck.visibility = View.INVISIBLE
        cornerBrackets?.visibility = View.INVISIBLE
        chequeCard?.visibility = View.INVISIBLE
        labelView?.visibility = View.INVISIBLE

        bracketPreview.invalidate()

        // Posting defers this until after layout. layoutAndShow takes the height from the
        // drawable's own shape, so it does not depend on the measured size.
        chequeCard?.post {
            chequeCard?.layoutAndShow()
        }

        labelView?.post {
            labelView?.layoutAndShow()
        }

        // The end callback of the entry animation measures the region of interest from where the
        // brackets finally sit on screen.
        cornerBrackets?.post {
            cornerBrackets?.playEntryAnimation({
                measureRegion(cameraPreview, regionOfInterest)
            })
        }

        // These animators scale the brackets from 10% up to 120% and back to full size in 500 ms,
        // running alongside the scale inside playEntryAnimation.
        introScaleXAnimator = ObjectAnimator.ofFloat(cornerBrackets, "scaleX", 0.1f, 1.2f, 1f).apply {
            duration = 500L
            start()
        }

        introScaleYAnimator = ObjectAnimator.ofFloat(cornerBrackets, "scaleY", 0.1f, 1.2f, 1f).apply {
            duration = 500L

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                // Animator also calls onAnimationEnd after a cancel, so reset reaches this
                // measurement and redraw too.
                override fun onAnimationEnd(animation: Animator) {
                    measureRegion(cameraPreview, regionOfInterest)
                    cornerBrackets?.invalidate()
                    chequeCard?.invalidate()
                    labelView?.invalidate()
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })

            start()
        }
    }

    override fun handleEvent(distanceRating: DistanceRating?) {
        // reset sets timer back to null, so tilt animations start once per scan, 3 s after its
        // first event.
        if (timer == null) {
            cornerBrackets?.visibility = View.INVISIBLE

            // Runs 3000 ms with a 1000 ms tick interval; the ticks do nothing and only onFinish
            // acts.
            timer = object : CountDownTimer(3000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    startTiltAnimations()
                }
            }

            timer?.start()
        }
    }

    /**
     * The yellow tint applies to the label's template image; LabelViewfinder draws the text itself
     * in white.
     */
    override fun showMessage(slid: String) {
        labelView?.setColorFilter(Color.parseColor("#fece0f"))
        labelView?.setText(slid)

        labelView?.invalidate()
    }

    override fun showResult(authenticationResult: AuthenticationResult, animationEndCallback: () -> (Unit)) {
        super.showResult(authenticationResult, animationEndCallback)

        cornerBrackets?.visibility = View.INVISIBLE
        chequeCard?.visibility = View.INVISIBLE
        labelView?.visibility = View.INVISIBLE

        cornerBrackets?.invalidate()
        chequeCard?.invalidate()
        labelView?.invalidate()

        // The check image becomes a square as wide as the brackets and moves to their position, so
        // the brackets' width sets both of its sides.
        cornerBrackets?.let {
            bracketCheck.layoutParams.width = it.width
            bracketCheck.layoutParams.height = it.width
            bracketCheck.x = it.x
            bracketCheck.y = it.y
        }

        bracketCheck.requestLayout()
        bracketCheck.alpha = 1f
    }

    /**
     * Cancelling the intro scale-Y animator and the brackets' animations also fires their end
     * listeners, which run measureRegion again.
     */
    override fun reset() {
        super.reset()

        introScaleXAnimator?.cancel()
        introScaleYAnimator?.cancel()
        timer?.cancel()
        // Clearing the timer lets the next handleEvent start a new countdown.
        timer = null

        chequeCard?.visibility = View.INVISIBLE
        labelView?.visibility = View.INVISIBLE
        cornerBrackets?.visibility = View.INVISIBLE

        cornerBrackets?.cancelAnimations()
        chequeCard?.cancelAnimations()
        labelView?.cancelAnimations()
    }

    /**
     * Both views loop their animators without end, so they keep running until reset calls
     * cancelAnimations.
     */
    private fun startTiltAnimations() {
        chequeCard?.startAnimations()
        labelView?.startAnimations()
    }
}

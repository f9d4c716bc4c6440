/*
 * Controls a scan progress panel made of a determinate bar animated toward target values, a
 * spinning network indicator with a connecting label, and a primary instruction text. Connecting
 * mode hides the text and shows the spinner and label, and setScanState always leaves that mode
 * before writing the text for the new state. Distance ratings set a hint and, while authentication
 * runs, advance the bar on a fixed schedule; a finished state sends it to 100. progressValue holds
 * the last requested target, not the bar's animated position.
 */
package com.torroren.android.sdk.scan.ui

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.commons.ui.BackgroundFactory
import com.torroren.android.sdk.commons.ui.spinkit.style.DoubleBounce
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.android.sdk.scan.ScanState
import com.torroren.android.sdk.scan.session.DistanceRating
import com.torroren.android.util.display.DisplayUtils

class ScanProgressController(
    private val context: Context,
    scanConfig: AvScanConfig,
    private val branding: AvBranding,
    private val rlRoot: RelativeLayout?,
    private val tvInitialConnecting: TextView?,
    private val pbProgress: ProgressBar?,
    private val pbNetwork: ProgressBar?,
    private val tvPrimary: TextView?
) {
    /**
     * Only one progress animation is kept at a time, and starting a new one cancels any that is
     * still running.
     */
    private var progressAnimator: ObjectAnimator? = null
    /**
     * Last requested target, read by updateDistanceRating to choose the next step.
     */
    private var progressValue: Int = 0
    private var scanState = ScanState.FindingLabel

    private fun animateProgress(progress: Int) {
        progressValue = progress

        progressAnimator?.run {
            if (isRunning) cancel()
        }

        // With a single value, ofInt animates from the bar's current progress to the target, here
        // over 500 ms and slowing toward the end.
        progressAnimator = ObjectAnimator.ofInt(pbProgress, "progress", progress).apply {
            duration = 500L
            interpolator = DecelerateInterpolator()
            start()
        }
    }

    fun showConnecting() {
        tvPrimary?.visibility = View.INVISIBLE
        pbNetwork?.visibility = View.VISIBLE
        tvInitialConnecting?.visibility = View.VISIBLE
        tvInitialConnecting?.setText(R.string.ScanInstructionConnect)
        // This records 0 and starts an animation, which is cancelled at once before the bar is set
        // straight to 0, so the reset shows immediately rather than animating.
        animateProgress(0)
        progressAnimator?.cancel()
        pbProgress?.progress = progressValue

        tvPrimary?.setTextColor(branding.scanTextIntro1())
        // The text is cleared while hidden, so it shows empty until a state or rating sets it.
        tvPrimary?.text = ""
    }

    fun updateDistanceRating(rating: DistanceRating?) {
        // The first rating promotes the state. setScanState also leaves connecting mode and writes
        // the label-visible text, which the branches below may replace.
        if (scanState == ScanState.FindingLabel) {
            setScanState(ScanState.AuthenticationStarted)
        }
        // Shown here because connecting mode may have hidden it and only the first rating goes
        // through setScanState.
        tvPrimary?.visibility = View.VISIBLE

        when (rating) {
            DistanceRating.TOO_FAR_AWAY -> {
                tvPrimary?.text = context.resources.getText(R.string.ScanInstructionLabelTooFarAway)
            }
            DistanceRating.TOO_CLOSE -> {
                tvPrimary?.text = context.resources.getText(R.string.ScanInstructionLabelTooClose)
            }
            DistanceRating.PERFECT -> {
                tvPrimary?.text = context.resources.getText(R.string.ScanInstructionLabelVisible)
            }
            else -> {
            }
        }

        // While authentication runs, the first rating jumps to 20 and each later one adds 3 while
        // the target is in 20..80. That gives 20, 23, and so on up to 80, then 83. At 83 the range
        // test fails, so the bar stays there until the finished state targets 100.
        when (scanState) {
            ScanState.AuthenticationStarted -> {
                if (progressValue == 0) {
                    animateProgress(20)
                } else if (progressValue in 20..80) {
                    animateProgress(progressValue + 3)
                }
            }
            // Each rating after finishing targets 100 again and restarts the animation from the
            // bar's current value.
            ScanState.AuthenticationFinished -> {
                // Authentication done
                animateProgress(100)
            }
            ScanState.FindingLabel -> {
                // Do nothing
            }
        }
    }

    /**
     * Only toggles visibility; unlike showConnecting it leaves the text and progress untouched.
     */
    fun setConnecting(connecting: Boolean) {
        if (connecting) {
            tvPrimary?.visibility = View.INVISIBLE
            pbNetwork?.visibility = View.VISIBLE
            tvInitialConnecting?.visibility = View.VISIBLE
            tvInitialConnecting?.setText(R.string.ScanInstructionConnect)
        } else {
            tvPrimary?.visibility = View.VISIBLE
            pbNetwork?.visibility = View.INVISIBLE
            tvInitialConnecting?.visibility = View.INVISIBLE
        }
    }

    /**
     * Dropping the reference means the next animateProgress has nothing to cancel; progressValue
     * is kept.
     */
    fun cancelAnimation() {
        progressAnimator?.cancel()
        progressAnimator = null
    }

    fun setScanState(scanState: ScanState) {
        setConnecting(false) // Hide the network progress

        this.scanState = scanState
        when (scanState) {
            ScanState.FindingLabel -> {
                tvPrimary?.text = context.resources.getText(R.string.ScanInstructionFindingLabel)
            }
            ScanState.AuthenticationStarted -> {
                tvPrimary?.text = context.resources.getText(R.string.ScanInstructionLabelVisible)
            }
            ScanState.AuthenticationFinished -> {
                tvPrimary?.text = context.resources.getText(R.string.ScanInstructionDone)
            }
        }
    }

    init {
        rlRoot?.setBackgroundColor(branding.backgroundScanInstruction(context))
        tvInitialConnecting?.setTextColor(branding.scanTextIntro1())

        // The network bar spins the DoubleBounce drawable as its indeterminate animation.
        val doubleBounce = DoubleBounce()
        pbNetwork?.indeterminateDrawable = doubleBounce
        // Both sides take a quarter of DisplayUtils.getScreenSize, so the spinner is square; for
        // example 1080 gives 270 by 270.
        pbNetwork?.layoutParams?.apply {
            height = (DisplayUtils.getScreenSize(context) / 4).toInt()
            width = (DisplayUtils.getScreenSize(context) / 4).toInt()
        }
        pbNetwork?.invalidate()

        BackgroundFactory.setProgressBarColor(pbProgress, Color.WHITE, Color.TRANSPARENT)
    }
}

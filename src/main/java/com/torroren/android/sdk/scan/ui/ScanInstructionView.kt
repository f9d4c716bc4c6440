/*
 * Drives a rounded instruction banner: it sets the banner text and fades the root layout in or out
 * by animating its alpha. A local scanState starts at FindingLabel, and the first distance rating
 * moves it to AuthenticationStarted. After that, too far or too close fades in with a hint, while
 * perfect or null fades out. Each fade cancels the running animator and starts from its last
 * animated value, so reversing a fade does not jump. Init gives the root a rounded background in
 * the branding color.
 */
package com.torroren.android.sdk.scan.ui

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.widget.RelativeLayout
import android.widget.TextView
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.android.sdk.scan.ScanState
import com.torroren.android.sdk.scan.session.DistanceRating
import com.torroren.android.util.display.DisplayUtils

class ScanInstructionView(
        private val context: Context,
        scanConfig: AvScanConfig,
        private val branding: AvBranding,
        private val rlRoot: RelativeLayout?,
        private val tvPrimary: TextView?
) {
    /**
     * Shared by both fades; its last animated value is the starting alpha of the next fade.
     */
    private var animator: ObjectAnimator? = null
    private var scanState = ScanState.FindingLabel

    private fun fadeIn() {
        animator?.cancel()
        // With no earlier animator the fade starts fully transparent; otherwise it starts from the
        // alpha reached so far. For example, a fade-out cancelled at 0.4 fades back in from 0.4,
        // still over the full 300 ms.
        val currentValue: Float = (animator?.animatedValue ?: 0.0f) as Float
        animator = ObjectAnimator.ofFloat(rlRoot, "alpha", currentValue, 1.0f).apply {
            duration = 300L
            start()
        }
    }

    private fun fadeOut() {
        animator?.cancel()
        // With no earlier animator the fade-out starts from fully opaque.
        val currentValue: Float = (animator?.animatedValue ?: 1.0f) as Float
        animator = ObjectAnimator.ofFloat(rlRoot, "alpha", currentValue, 0.0f).apply {
            duration = 300L
            start()
        }
    }

    fun resetToConnecting() {
        tvPrimary?.setTextColor(branding.scanTextIntro1())
        tvPrimary?.setText(R.string.ScanInstructionConnect)
        fadeIn()
    }

    fun updateDistanceRating(rating: DistanceRating?) {
        // The first rating while still finding the label promotes the state, which sets the shield
        // text and fades in. The too far and too close branches below then overwrite that text.
        if (scanState == ScanState.FindingLabel) {
            setScanState(ScanState.AuthenticationStarted)
        }
        when (rating) {
            DistanceRating.TOO_FAR_AWAY -> {
                fadeIn()
                tvPrimary?.text =
                    context.resources.getText(R.string.ScanInstructionLabelTooFarAway)
            }
            DistanceRating.TOO_CLOSE -> {
                fadeIn()
                tvPrimary?.text = context.resources.getText(R.string.ScanInstructionLabelTooClose)
            }
            DistanceRating.PERFECT -> {
                fadeOut()
            }
            else -> {
                fadeOut()
            }
        }
    }

    fun showConnecting(connecting: Boolean) {
        fadeIn() // always make view visible

        // With false only the fade-in happens and the current text is kept.
        if (connecting) {
            tvPrimary?.setText(R.string.ScanInstructionConnect)
        }
    }

    fun setScanState(scanState: ScanState) {
        this.scanState = scanState
        when (scanState) {
            ScanState.FindingLabel -> {
                showConnecting(false)

                // Both searching states show the same literal text rather than a string resource.
                tvPrimary?.text = "ALIGN SHIELD"
            }
            ScanState.AuthenticationStarted -> {
                showConnecting(false)

                tvPrimary?.text = "ALIGN SHIELD"
            }
            ScanState.AuthenticationFinished -> {
                // The text is replaced while the banner is already fading out.
                fadeOut()

                tvPrimary?.text = context.resources.getText(R.string.ScanInstructionDone)
            }
        }
    }

    init {
        // init corners
        val radius = DisplayUtils.getCornerRadius(context).toFloat() / 20f
        // radius is the display corner radius divided by 20, for example 100 becomes 5.
        // RoundRectShape takes eight values, an x and y radius for each corner, so all corners
        // round equally.
        val outerRadius = floatArrayOf(
            radius,
            radius,
            radius,
            radius,
            radius,
            radius,
            radius,
            radius)
        // Null inset and inner radii give a filled rounded rectangle with no inner cut-out.
        val roundRectShape = RoundRectShape(outerRadius, null, null)
        val background = ShapeDrawable(roundRectShape).apply {
            paint.color = branding.backgroundScanInstruction(context)
        }
        rlRoot?.background = background
    }
}

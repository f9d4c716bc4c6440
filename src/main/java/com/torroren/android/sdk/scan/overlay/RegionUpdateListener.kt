/*
 * Attach this with addUpdateListener to an animator that moves the bracket. It keeps no state of
 * its own; each tick it hands the preview view and the regionOfInterest callback to
 * AssistedBracketView.measureRegion.
 */
package com.torroren.android.sdk.scan.overlay

import android.animation.ValueAnimator
import android.graphics.RectF
import android.view.View

// Re-measures the region of interest on every animation frame.
internal class RegionUpdateListener(
    val bracketView: AssistedBracketView,
    val cameraPreview: View,
    val regionOfInterest: (RectF) -> Unit
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        bracketView.measureRegion(cameraPreview, regionOfInterest)
    }
}

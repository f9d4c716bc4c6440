package com.torroren.android.sdk.scan.camera

import android.view.View
import com.torroren.android.sdk.scan.camera.focus.CameraFocusArea

/**
 * A running camera session, as driven by [CameraController].
 */
interface CameraController2 {

    /**
     * The view showing the preview.
     */
    fun getView(): View?

    fun setTorch(on: Boolean)

    /**
     * Restarts the automatic focus.
     */
    fun resetFocus()

    /**
     * Sets the exposure compensation, in EV.
     */
    fun setExposure(value: Double)

    /**
     * Changes the exposure relative to the core's measurement.
     */
    fun adjustExposure(value: Double)

    fun setFocusAreas(focusMeteringAreas: List<CameraFocusArea>)

    fun stop()
}

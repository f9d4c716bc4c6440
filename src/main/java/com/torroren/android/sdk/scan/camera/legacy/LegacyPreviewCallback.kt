package com.torroren.android.sdk.scan.camera.legacy

import android.hardware.Camera
import com.torroren.android.sdk.scan.camera.CameraCallback

/**
 * Passes every preview frame to the camera callback
 */
internal class LegacyPreviewCallback(
    private val callback: CameraCallback,
    private val width: Int,
    private val height: Int
) : Camera.PreviewCallback {
    var torchEnabled = false
    /**
     * Written by LegacyCameraSession from setTorch and setExposure.
     */
    var exposureCompensation = 0

    /**
     * Each frame carries the torch and exposure values current when it arrives, so a change
     * applies from the next frame on.
     */
    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        val imFrame =
            ImageFrame(
                data, width, height,
                torchEnabled, exposureCompensation
            )
        callback.handleNewImage(
            imFrame,
            imFrame.binaryImage,
            imFrame.blurTestPassedBecauseOfExposure,
            imFrame.isTooDim
        )
    }
}

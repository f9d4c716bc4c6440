/*
 * Forwards each legacy-camera preview frame to the CameraCallback as NV21 data at the preview size
 * fixed at construction, tagged with the torch and exposure state that LegacyCameraSession writes
 * into the two mutable fields.
 */
package com.torroren.android.sdk.scan.camera.legacy

import android.hardware.Camera
import com.torroren.android.sdk.scan.camera.CameraCallback
import com.torroren.android.sdk.scan.camera.api2.CaptureState
import com.torroren.avcore.dtos.FrameEncoding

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
     * Holds the clamped compensation index stored by setExposure, not the requested exposure
     * value.
     */
    var exposureCompensation = 0

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        callback.onFrame(
            FrameEncoding.NV21, data, width, height,
            CaptureState(torchOn = torchEnabled, exposureCompensationIndex = exposureCompensation)
        )
    }
}

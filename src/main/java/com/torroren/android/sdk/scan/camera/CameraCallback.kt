package com.torroren.android.sdk.scan.camera

import com.torroren.android.sdk.scan.session.CaptureInfo
import com.torroren.android.sdk.scan.session.avas.AvasCameraInfo
import com.torroren.avcore.dtos.FrameEncoding

/**
 * Receives what a camera session reports: the camera in use, camera problems and preview frames.
 */
interface CameraCallback {

    /**
     * Called once the preview runs, with the camera in use, all cameras of the device and the
     * preview size.
     */
    fun onCameraReady(
        cameraInfo: AvasCameraInfo?,
        camerasAvailable: List<AvasCameraInfo>?,
        previewWidth: Int,
        previewHeight: Int
    )

    /**
     * Called when the camera cannot be used.
     */
    fun cameraProblemCallback(message: String)

    /**
     * Called for every preview frame, with the capture state it was taken with.
     */
    fun onFrame(frameEncoding: FrameEncoding, data: ByteArray, width: Int, height: Int, captureInfo: CaptureInfo)
}

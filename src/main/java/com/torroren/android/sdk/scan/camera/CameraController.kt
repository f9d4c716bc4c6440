package com.torroren.android.sdk.scan.camera

import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import com.torroren.android.sdk.integration.configs.AvCameraConfig
import com.torroren.android.sdk.scan.camera.api2.Camera2Controller
import com.torroren.android.sdk.scan.camera.api2.Camera2Support
import com.torroren.android.sdk.scan.camera.focus.CameraFocusArea
import com.torroren.android.sdk.scan.camera.legacy.LegacyCameraSession
import com.torroren.android.sdk.scan.device.DeviceProfiles

/**
 * This controls the camera instance
 */
open class CameraController(
    private val context: Context,
    private val cameraConfig: AvCameraConfig,
    private val cameraDelegate: CameraCallback
) {

    /**
     * Null until startCamera succeeds and again after stopCamera. Every forwarding method below
     * does nothing while it is null.
     */
    private var session: CameraController2? = null

    fun adjustExposure(exposure: Double) {
        session?.adjustExposure(exposure)
    }

    fun setExposure(exposure: Double) {
        session?.setExposure(exposure)
    }

    /**
     * This will create the correct CameraSession to start the camera
     *
     * @return false if the device has no camera
     */
    fun startCamera(): Boolean {
        val pm = context.packageManager
        // FEATURE_CAMERA_ANY covers front, back and external cameras, so false here means no
        // camera of any kind.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
        // No camera on this device
            return false

        // Camera2Controller is used when Camera2Support accepts this device and config. Otherwise
        // the legacy session gets its focus mode from the device profile.
        val newSession: CameraController2 =
            if (Camera2Support.isCamera2Supported(context, cameraConfig))
            // Camera 2 API
                Camera2Controller(context, cameraDelegate, cameraConfig)
        else {
            // Old Android API
            val focusModeProvider =
                DeviceProfiles.findDeviceProfile().deviceConfig.focusModeProvider
            LegacyCameraSession(
                context,
                cameraDelegate,
                focusModeProvider,
                cameraConfig
            )
        }
        // True only means a session object exists. The legacy session opens the camera later, once
        // its preview surface is created.
        session = newSession
        return true
    }

    /**
     * Resetting the focus of the camera
     */
    fun resetFocus() {
        session?.resetFocus()
    }

    /**
     * Getting the View for showing the preview
     */
    val previewView: View?
        get() = session?.getView()

    /**
     * This will set the focus and metering areas of the camera
     * @param focusMeteringAreas List, where to focus and measure the exposure
     */
    fun setFocusAreas(focusMeteringAreas: List<CameraFocusArea>) {
        session?.setFocusAreas(focusMeteringAreas)
    }

    /**
     * This will enable or disable the flashLight
     */
    fun setTorch(on: Boolean) {
        session?.setTorch(on)
    }

    /**
     * This will stop the Camera
     */
    fun stopCamera() {
        session?.stop()
        // Cleared so later calls do nothing and the next startCamera builds a fresh session.
        session = null
    }
}

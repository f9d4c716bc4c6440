/*
 * Wraps a camera control object behind the legacy core camera delegate interface. Open checks that
 * the device reports any camera and only then builds and keeps the implementation. The other
 * control calls forward to that object and are skipped while it is null, before a successful open
 * or after release.
 */
package com.torroren.android.sdk.scan.camera.camera2

import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import com.torroren.android.sdk.integration.configs.AvCameraConfig
import com.torroren.android.sdk.scan.camera2.CameraControl
import com.torroren.android.sdk.scan.camera2.CameraDelegate
import com.torroren.android.sdk.scan.camera3.CameraController as CameraControlImpl
import com.torroren.avcore.legacy.ICoreCameraDelegateLegacy

open class CameraController : ICoreCameraDelegateLegacy {

    private var cameraHandler: CameraControl? = null

    /**
     * Throws a NullPointerException if read before a successful open or after release.
     */
    open val previewView: View
        get() = cameraHandler!!.view

    open fun release() {
        cameraHandler?.release()
        // Dropping the reference makes the forwarding calls below no-ops until open succeeds
        // again.
        cameraHandler = null
    }

    open fun open(activity: Activity, cameraConfig: AvCameraConfig, cameraDelegate: CameraDelegate): Boolean {
        val pm = activity.packageManager
        val hasAnyCam = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

        if (!hasAnyCam) {
            return false
        }
        cameraHandler = CameraControlImpl(activity, cameraConfig, cameraDelegate)
        return true
    }

    open fun pause() {
        cameraHandler?.pause()
    }

    open fun focus(x: Float, y: Float) {
        cameraHandler?.focusAt(x, y)
    }

    open fun setTorch(enabled: Boolean) {
        cameraHandler?.setTorch(enabled)
    }

    open fun resume() {
        // Resuming runs the same focus call as handleTap.
        cameraHandler?.tapToFocus()
    }

    open fun handleTap() {
        cameraHandler?.tapToFocus()
    }

    override fun setExposure(exposure: Double) {
        cameraHandler?.setExposure(exposure)
    }
}

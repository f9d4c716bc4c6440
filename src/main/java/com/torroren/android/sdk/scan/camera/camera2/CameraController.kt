package com.torroren.android.sdk.scan.camera.camera2

import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import com.torroren.android.sdk.integration.configs.AvCameraConfig
import com.torroren.android.sdk.scan.camera.camera2.impl.CameraControlImpl
import com.torroren.avcore.legacy.ICoreCameraDelegateLegacy

open class CameraController : ICoreCameraDelegateLegacy {

    private var cameraHandler: CameraControl? = null

    /**
     * Throws if read before a successful open() or after release(), because the handler is
     * force-unwrapped.
     */
    open val previewView: View
        get() = cameraHandler!!.previewView

    open fun release() {
        cameraHandler?.release()
        // Dropping the handler turns every later call into a no-op until open() succeeds again.
        cameraHandler = null
    }

    /**
     * Returns false and creates no handler when the device reports no camera at all.
     */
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
        cameraHandler?.focus(x, y)
    }

    open fun setTorch(enabled: Boolean) {
        cameraHandler?.setTorch(enabled)
    }

    open fun resume() {
        cameraHandler?.resume()
    }

    override fun setExposure(exposure: Double) {
        cameraHandler?.setExposure(exposure)
    }
}

/*
 * Adapts the SDK scan configuration to the app by taking feedback flags from stored user
 * preferences, while scan limit, torch permission and id default to null or false unless a
 * subclass overrides them.
 */
package com.torroren.android.app.config

import android.content.Context
import com.torroren.android.app.prefs.AppPreferences
import com.torroren.android.sdk.integration.configs.AvCameraConfig
import com.torroren.android.sdk.integration.configs.AvScanConfig

abstract class ScanConfig : AvScanConfig() {
    override fun cameraConfig(): AvCameraConfig {
        return CameraConfig()
    }

    /**
     * A fresh preferences reader is built on each call, so a changed setting applies on the next
     * call.
     */
    override fun isAcousticFeedbackEnabled(context: Context): Boolean {
        return AppPreferences(context).isSoundOn
    }

    override fun isHapticFeedbackEnabled(context: Context): Boolean {
        return AppPreferences(context).isVibrationOn
    }

    open val scanLimit: Int?
        get() = null

    open fun isTorchAllowed(): Boolean {
        return false
    }

    /**
     * Id of this scan configuration, if it has one.
     */
    open fun id(): Int? = null

    class CameraConfig : AvCameraConfig()
}

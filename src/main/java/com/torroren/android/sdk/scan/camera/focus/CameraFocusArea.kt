package com.torroren.android.sdk.scan.camera.focus

/**
 * An area to focus and meter on, normalised to the preview (0..1).
 */
data class CameraFocusArea(
    val centerX: Double,
    val centerY: Double,
    val width: Double,
    val height: Double
)

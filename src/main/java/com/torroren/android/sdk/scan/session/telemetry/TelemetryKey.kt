package com.torroren.android.sdk.scan.session.telemetry

/**
 * Keys of the telemetry values the camera code reports; used through toString().
 */
enum class TelemetryKey {
    A_PREVIEW_SIZE,
    A_USED_CAMERA_FOCUS_MODE,
    A_ALL_CAMERA_CONFIGS,
    A_EXPOSURE_MANUAL_SET,
    A_SUPPORT_CAMERA_FOCUS_AREA,
    A_SUPPORT_CAMERA_EXPOSURE_AREA,
    A_FIRST_FRAME_CALLBACK,
    A_VIEW_PORT
}

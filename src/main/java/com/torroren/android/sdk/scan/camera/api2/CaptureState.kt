package com.torroren.android.sdk.scan.camera.api2

import android.graphics.Rect
import com.torroren.android.sdk.scan.session.CaptureInfo

/**
 * Snapshot of the camera's 3A state when a frame was taken. The property names are the JSON keys
 * the Core reads.
 */
data class CaptureState(
    val evAknowledged: Boolean? = null,
    val focusAknowledged: Boolean? = null,
    val whiteBalanceAknowledged: Boolean? = null,
    val exposureCompensationIndex: Int? = null,
    val exposureTime: Long? = null,
    val aeMode: Int? = null,
    val whiteBalanceMode: Int? = null,
    val aeMetaMode: String? = null,
    val afMetaMode: String? = null,
    val isoSensitivity: Float? = null,
    val torchOn: Boolean? = null,
    val cropRect: Rect? = null
) : CaptureInfo

package com.torroren.android.sdk.scan.session.avas

/**
 * A camera opened through the legacy camera API.
 */
class Camera1ApiAvasCameraInfo(
    cameraId: Int,
    facing: Int,
    hasFlash: Boolean
) : AvasCameraInfo(1, cameraId.toString(), facing, hasFlash)

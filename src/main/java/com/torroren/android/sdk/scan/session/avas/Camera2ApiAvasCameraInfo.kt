package com.torroren.android.sdk.scan.session.avas

/**
 * A camera described through the Camera2 API.
 *
 * @property hardwareLevel the camera's INFO_SUPPORTED_HARDWARE_LEVEL
 * @property afMode the autofocus mode of the preview request, if one exists
 */
class Camera2ApiAvasCameraInfo(
    cameraId: String,
    facing: Int?,
    hasFlash: Boolean?,
    val hardwareLevel: Int?,
    val afMode: Int?
) : AvasCameraInfo(2, cameraId, facing, hasFlash)

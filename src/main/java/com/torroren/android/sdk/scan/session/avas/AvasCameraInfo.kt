package com.torroren.android.sdk.scan.session.avas

/**
 * Description of a camera as reported to AVAS (written as JSON, null fields left out).
 *
 * @property api the camera API the description comes from (1 or 2)
 * @property facing 0 back, 1 front, 2 external
 */
open class AvasCameraInfo(
    val api: Int,
    val id: String,
    val facing: Int?,
    val hasFlash: Boolean?
)

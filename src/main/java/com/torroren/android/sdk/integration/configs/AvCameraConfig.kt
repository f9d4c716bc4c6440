package com.torroren.android.sdk.integration.configs

import java.io.Serializable

/**
 * Camera settings for the SDK; subclass it and override the open members.
 */
open class AvCameraConfig : Serializable {

    enum class CameraFacing {
        FRONT,
        BACK
    }

    /**
     * Size of the frames taken for the scan, in ordinal order 1920x1080, 2560x1440, 4096x2160.
     */
    enum class FrameResolution {
        FHD_1080,
        QHD_1440,
        UHD_2160
    }

    /**
     * Camera to use; the back camera by default.
     */
    open fun facing(): CameraFacing = CameraFacing.BACK

    /**
     * Factor by which the preview is enlarged in software; 1.0 is none.
     */
    open fun softwareZoomFactor(): Double = 1.0

    open fun frameResolution(): FrameResolution = FrameResolution.FHD_1080
}

package com.torroren.android.sdk.scan.session

import android.location.Location
import com.torroren.avcore.dtos.FrameEncoding
import com.torroren.avcore.dtos.Viewport

/**
 * A scan session: started once, fed with frames and locations, and stopped.
 */
interface ScanSession {

    fun start()

    fun stop()

    fun onLocationChanged(location: Location)

    fun onFrameEncoded(
        frameEncoding: FrameEncoding,
        imageData: ByteArray,
        offset: Int,
        length: Int,
        viewport: Viewport,
        captureInfo: CaptureInfo
    )
}

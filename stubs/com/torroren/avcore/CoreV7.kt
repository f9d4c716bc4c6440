// Stand-in for the vendor's scanning core (not served by any registry). It reads the 2D code in each posted
// NV21 frame (FrameCodeReader), asks its host for frames, torch and exposure through host calls, publishes a
// label it found as a piece of intelligence for the server, and reports the server's verdict as its
// participant result. It never decides a label's authenticity itself. Every method is synchronized: the host
// calls it from its stepper, camera and server-client threads.
package com.torroren.avcore

import com.google.zxing.ResultPoint
import com.torroren.avcore.dtos.FrameEncoding
import com.torroren.avcore.dtos.HostCall
import com.torroren.avcore.dtos.InitializationData
import com.torroren.avcore.dtos.Viewport
import com.torroren.avas.dtos.ParticipantResult
import com.torroren.commons.dtos.PieceOfIntelligence
import org.json.JSONObject

class CoreV7(private val initData: InitializationData, private val delegate: ICoreDelegate) {

    companion object {
        /** Mean grey below which the core asks for the torch. */
        private const val DARK_MEAN = 40.0
        /** Mean grey above which the core asks for less exposure. */
        private const val BRIGHT_MEAN = 215.0
        /** Share of the frame's shorter side that a code spans, below which it is too far away. */
        private const val FAR_SHARE = 0.15
        /** Share of the frame's shorter side that a code spans, above which it is too close. */
        private const val CLOSE_SHARE = 0.6

        @JvmStatic
        fun productName(): String = CoreInfo.productName()

        @JvmStatic
        fun version(): String = CoreInfo.version()

        @JvmStatic
        fun gitCommit(): String = "stand-in"
    }

    private class Frame(val luminance: ByteArray, val viewport: Viewport)

    private var tcc: String? = null
    private var pendingFrame: Frame? = null
    private var pendingResult: ParticipantResult? = null
    private var labelPublished = false
    private var resultIssued = false
    private var finalized = false
    /** Set when no more data will come from the other participants. */
    private var isolated = false
    private var torchOn = false
    private var framesProcessed = 0
    private val receivedPoIs = mutableListOf<PieceOfIntelligence>()

    @Synchronized
    fun step() {
        if (finalized || resultIssued) return
        pendingResult?.let { pr ->
            pendingResult = null
            issueResult(pr.authResult, "")
            return
        }
        val frame = pendingFrame ?: return
        pendingFrame = null
        framesProcessed++
        processFrame(frame)
        hostCall("frame_processed", "{}")
        if (!resultIssued && !isolated) {
            hostCall("frame_wanted", "{}")
        }
    }

    private fun processFrame(frame: Frame) {
        val vp = frame.viewport
        val mean = meanGray(frame.luminance, vp)
        if (mean < DARK_MEAN && !torchOn) {
            torchOn = true
            hostCall("torch_switch", JSONObject().put("target_state", true).toString())
        } else if (mean > BRIGHT_MEAN) {
            // Relative to the current exposure: how far the frame is above mid grey.
            hostCall("adjust_exposure", JSONObject().put("exposure", (mean - 128.0) / 128.0).put("unit", "relative").toString())
        }

        // Frames without a code report nothing: the host keeps looking for the label.
        val code = FrameCodeReader.decode(frame.luminance, 0, vp.width, vp.height) ?: return
        hostCall(
            "label_detected",
            JSONObject()
                .put("distance_rating", distanceRating(code.resultPoints, vp))
                .put("ft_gray_mean", mean)
                .put("processable", true)
                .toString()
        )
        val labelId = FrameCodeReader.labelId(code.text)
        if (labelId == null) {
            // Any other code is a standard 2D code; its text is kept as the message.
            issueResult("STANDARD_2D_CODE", code.text)
            return
        }
        if (!labelPublished) {
            labelPublished = true
            hostCall("telemetry", JSONObject().put("frames_processed", framesProcessed).put("ft_gray_mean", mean).toString())
            delegate.corePoiPublished(
                PieceOfIntelligence("label", JSONObject().put("slid", labelId).put("tcc", tcc ?: "").toString())
            )
        }
    }

    private fun issueResult(authResult: String, msg: String) {
        resultIssued = true
        hostCall(
            "participant_result",
            JSONObject().put("auth_result", authResult).put("error_code", "").put("msg", msg).toString()
        )
    }

    /** TOO_FAR_AWAY, PERFECT or TOO_CLOSE, from how much of the frame the points where the code was found span. */
    private fun distanceRating(points: Array<ResultPoint>, vp: Viewport): String {
        val span = maxOf(points.maxOf { it.x } - points.minOf { it.x }, points.maxOf { it.y } - points.minOf { it.y })
        val share = span / minOf(vp.width, vp.height)
        return when {
            share < FAR_SHARE -> "TOO_FAR_AWAY"
            share > CLOSE_SHARE -> "TOO_CLOSE"
            else -> "PERFECT"
        }
    }

    /** Mean grey of the viewport's region of the luminance plane. */
    private fun meanGray(luminance: ByteArray, vp: Viewport): Double {
        val left = (vp.x * vp.width).toInt().coerceIn(0, vp.width - 1)
        val top = (vp.y * vp.height).toInt().coerceIn(0, vp.height - 1)
        val right = ((vp.x + vp.roiWidth) * vp.width).toInt().coerceIn(left + 1, vp.width)
        val bottom = ((vp.y + vp.roiHeight) * vp.height).toInt().coerceIn(top + 1, vp.height)
        var sum = 0L
        for (row in top until bottom) {
            for (col in left until right) {
                sum += luminance[row * vp.width + col].toInt() and 0xff
            }
        }
        return sum.toDouble() / ((right - left) * (bottom - top))
    }

    private fun hostCall(name: String, argumentsJson: String) {
        delegate.coreHostCall(HostCall(name, argumentsJson))
    }

    @Synchronized
    fun postFrame(
        frameEncoding: FrameEncoding,
        imageData: ByteArray,
        offset: Int,
        length: Int,
        viewport: Viewport,
        captureInfoJson: String
    ) {
        if (finalized || frameEncoding != FrameEncoding.NV21) return
        val lumaSize = viewport.width * viewport.height
        if (viewport.width <= 0 || viewport.height <= 0 || length < lumaSize) return
        // Only the newest frame is kept; the luminance plane is all the core reads.
        pendingFrame = Frame(imageData.copyOfRange(offset, offset + lumaSize), viewport)
    }

    @Synchronized
    fun updateTcc(tcc: String) {
        this.tcc = tcc
    }

    @Synchronized
    fun receivePoI(poi: PieceOfIntelligence) {
        receivedPoIs.add(poi)
    }

    /** The server's verdict; reported as the core's participant result on the next step. */
    @Synchronized
    fun participantResult(pr: ParticipantResult) {
        if (!resultIssued) pendingResult = pr
    }

    @Synchronized
    fun participantLeft(role: String) {
        isolated = true
    }

    @Synchronized
    fun participantIsolated() {
        isolated = true
    }

    /** Releases the core; later calls do nothing. */
    @Synchronized
    fun finalize() {
        finalized = true
        pendingFrame = null
        pendingResult = null
    }
}

/*
 * Turns camera2 preview frames into NV21 byte arrays and hands each one, with a snapshot of the
 * latest capture metadata, to a CameraCallback. Two capture callbacks watch the repeating request:
 * one stores AF and AE state and refreshes the shared capture-info snapshot, and the other follows
 * the flash mode to track whether the torch is on. The exposure, metering and focus methods all
 * work on the request builder and capture session owned by the Camera2Controller, under its
 * cameraLock. After any exposure change, completed captures reset the compensation to zero once
 * the change is more than one second old.
 */
package com.torroren.android.sdk.scan.camera.api2

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.media.ImageReader
import android.media.ImageReader.OnImageAvailableListener
import android.os.Build
import android.os.Handler
import com.torroren.android.core.util.log.Logger
import com.torroren.android.sdk.integration.configs.AvCameraConfig
import com.torroren.android.sdk.scan.camera.CameraCallback
import com.torroren.android.sdk.scan.camera.focus.CameraFocusArea
import com.torroren.android.sdk.scan.device.AutofocusMode
import com.torroren.android.sdk.scan.device.DeviceProfiles
import com.torroren.android.sdk.scan.session.CaptureInfo
import com.torroren.android.util.image.YuvConverter
import com.torroren.avcore.dtos.FrameEncoding
import java.util.ArrayList

/**
 * The camera holder's builder, session and characteristics may be null, so most methods check them
 * first and do nothing until all three are available.
 */
internal class Camera2FrameCallback(private val cameraHolder: Camera2Controller, config: AvCameraConfig, private val frameListener: CameraCallback) : OnImageAvailableListener {

    /**
     * This callback must be the one passed with each repeating request, because the AF and AE
     * fields it updates drive the decisions in triggerAutoFocus and setExposureCompensation.
     */
    var captureCallback: CaptureCallback = object : CaptureCallback() {
        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            super.onCaptureCompleted(session, request, result)
            updateCaptureInfo(this@Camera2FrameCallback, result)

            // May be null when the result has no AF state; triggerAutoFocus treats null as
            // INACTIVE.
            afState = result.get(CaptureResult.CONTROL_AF_STATE)

            try {
                // This is true while the AE state is SEARCHING. It is also true when the
                // result carries no AE state, because the NullPointerException from the missing
                // key is caught below.
                aeNotConverged = result.get(CaptureResult.CONTROL_AE_STATE)!! == CameraMetadata.CONTROL_AE_STATE_SEARCHING
            } catch (e: NullPointerException) {
                Logger.error("Read camera AE state failed: " + e.message)
                aeNotConverged = true
            }


            // Zero means no exposure change has happened yet, so no reset is made; the time is
            // never cleared, so every completed capture more than a second after the last change
            // sends the reset again.
            if (lastExposureChangeTime != 0L && System.currentTimeMillis() - lastExposureChangeTime > 1000) {
                try {
                    this@Camera2FrameCallback.cameraHolder.cameraLock.lock()

                    val requestBuilder = this@Camera2FrameCallback.cameraHolder.captureRequestBuilder
                    val captureSession = this@Camera2FrameCallback.cameraHolder.captureSession
                    val cameraCharacteristics = this@Camera2FrameCallback.cameraHolder.cameraCharacteristics

                    // These are read again under the lock because the holder can clear them
                    // between captures.
                    if (requestBuilder != null && captureSession != null && cameraCharacteristics != null) {
                        // Reset exposure compensation and the precapture trigger once the last change is older than a second
                        requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0)
                        requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE)
                        captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, cameraHolder.backgroundHandler)
                    }
                } catch (ace: CameraAccessException) {
                    Logger.error("Camera configuration for exposure reset failed: " + ace.message)
                } finally {
                    this@Camera2FrameCallback.cameraHolder.cameraLock.unlock()
                }
            }
        }

        // Partial results only refresh the snapshot; the AF and AE fields and the exposure reset
        // are handled on completion alone.
        override fun onCaptureProgressed(session: CameraCaptureSession, request: CaptureRequest, result: CaptureResult) {
            updateCaptureInfo(this@Camera2FrameCallback, result)
        }
    }

    /**
     * Wall-clock time in milliseconds of the last setExposureCompensation call, written under
     * cameraLock.
     */
    private var lastExposureChangeTime = 0L
    private var afState: Int? = null

    /**
     * Set on every completed capture, and read by setExposureCompensation to decide whether a
     * precapture may start.
     */
    private var aeNotConverged = false
    /**
     * The evValue from the previous setExposureCompensation call, used to detect a request that
     * repeats at a compensation limit.
     */
    private var lastEvValue = 0.0
    /**
     * Counts setExposureCompensation calls that repeat the same evValue at a limit; it returns to
     * zero only when AE is still searching.
     */
    private var stableFrameCount = 0

    /**
     * True from the call that sends PRECAPTURE_TRIGGER_START until a later call finds AE not
     * converged.
     */
    private var precaptureActive = false

    /**
     * Leaves torchOn unchanged when a result has no FLASH_MODE, so a missing key does not read as
     * torch off.
     */
    var flashCallback: CaptureCallback = object : CaptureCallback() {
        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            super.onCaptureCompleted(session, request, result)
            if (result.get(CaptureResult.FLASH_MODE) != null) {
                torchOn = result.get(CaptureResult.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH
            }
        }

        override fun onCaptureProgressed(session: CameraCaptureSession, request: CaptureRequest, result: CaptureResult) {
            if (result.get(CaptureResult.FLASH_MODE) != null) {
                torchOn = result.get(CaptureResult.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH
            }
        }
    }

    /**
     * Replaced as a whole on each result instead of changed in place, so a frame keeps the
     * reference it copied.
     */
    private var captureInfo: CaptureInfo

    /**
     * Handler and runnable of the periodic autofocus loop; both are null while no loop runs.
     */
    private var handler: Handler? = null
    private var runnable: Runnable? = null
    var torchCallback: CameraManager.TorchCallback? = null
    /**
     * Null until a torch callback or a capture result reports a state; it is copied into each
     * capture-info snapshot.
     */
    var torchOn: Boolean? = null

    init {
        // The snapshot starts with every field null, so frames that arrive before the first
        // capture result carry no metadata.
        captureInfo = CaptureState(null, null, null, null, null, null, null, null, null, null, null, null)
    }

    /**
     * Converts evValue to a compensation index by dividing by the step and rounding, then clamps
     * it to the device range. With step 1/3 and range -12..12, evValue 1.0 gives index 3, and 5.0
     * gives 15, clamped to 12.
     */
    fun setExposureCompensation(evValue: Double) {
        val requestBuilder = cameraHolder.captureRequestBuilder
        val captureSession = cameraHolder.captureSession
        val cameraCharacteristics = cameraHolder.cameraCharacteristics

        if (requestBuilder == null || captureSession == null || cameraCharacteristics == null) {
            return
        }

        // The early return above leaves these non-null, so the null assertions here cannot fail.
        val compensationRange = cameraCharacteristics!!.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
        val compensationStep = cameraCharacteristics!!.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)

        if (compensationRange == null || compensationStep == null) { return }

        val lowerCompensationIndex = compensationRange!!.lower
        val upperCompensationIndex = compensationRange.upper
        var finalCompensationIndex: Int

        // When AE compensation is not supported, most camera devices set index = 0, min = 0,
        // max = 0
        if (lowerCompensationIndex == 0 && upperCompensationIndex == 0) {
            // Short-circuit if AE compensation is not supported
            return
        }

        var newExpIndexPerStepAbs = Math.round(evValue / compensationStep!!.toDouble()).toInt()

        if (newExpIndexPerStepAbs < lowerCompensationIndex) {
            newExpIndexPerStepAbs = lowerCompensationIndex
        }
        if (newExpIndexPerStepAbs > upperCompensationIndex) {
            newExpIndexPerStepAbs = upperCompensationIndex
        }

        var doPrecapture = false
        try {
            cameraHolder.cameraLock.lock()
            lastExposureChangeTime = System.currentTimeMillis()

            // Repeated requests at a clamped limit mean the compensation alone cannot reach
            // evValue; this flag starts the path toward a precapture.
            val atLimit = newExpIndexPerStepAbs == lowerCompensationIndex || newExpIndexPerStepAbs == upperCompensationIndex
            // Thanks to short-circuit evaluation, stableFrameCount only rises when evValue is
            // unchanged and the index is at a limit; starting from zero, the fourth such call
            // takes the else branch, and so does every call while a precapture is active.
            if (!precaptureActive && (evValue != lastEvValue || !atLimit || ++stableFrameCount < 4)) {
                finalCompensationIndex = newExpIndexPerStepAbs
            } else {
                if (aeNotConverged) {
                    // pre-capture requested, but AE is on the wrong EV setting at its limit... reset
                    stableFrameCount = 0
                    precaptureActive = false
                } else {
                    // let's do a pre-capture
                    doPrecapture = !precaptureActive
                }
                // The precapture path always sets compensation back to zero, whether it starts a
                // precapture or resets the counter.
                finalCompensationIndex = 0
            }

            lastEvValue = evValue

            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, finalCompensationIndex)

            // START goes out on one repeating request only; while precaptureActive stays true,
            // later calls send IDLE.
            if (doPrecapture) {
                requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START)
                precaptureActive = true
            } else {
                requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE)
            }

            // Passes captureCallback so AE state keeps being tracked on the new repeating request.
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, cameraHolder.backgroundHandler)
        } catch (ace: CameraAccessException) {
            Logger.error("Camera exposure configuration failed: " + ace.message)
        } finally {
            cameraHolder.cameraLock.unlock()
        }
    }

    /**
     * Torch callbacks exist only from API 23, so on older devices torchOn depends on flashCallback
     * alone.
     */
    fun registerTorchCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val callback = object : CameraManager.TorchCallback() {
                override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                    super.onTorchModeChanged(cameraId, enabled)

                    torchOn = enabled
                }

                override fun onTorchModeUnavailable(cameraId: String) {
                    super.onTorchModeUnavailable(cameraId)
                }
            }
            // Kept so unregisterTorchCallback can remove this same instance.
            torchCallback = callback
            cameraHolder.cameraManager.registerTorchCallback(callback, cameraHolder.backgroundHandler)
        }
    }

    /**
     * Areas use normalized 0..1 coordinates, and y is flipped into sensor space. For centerX 0.5,
     * centerY 0.5, width and height 0.2 on a 4000-pixel-wide sensor: x = 0.4, y = 1 - 0.5 - 0.1 =
     * 0.4, left 1600, width 800.
     */
    fun updateMeteringAreas(areas: List<CameraFocusArea>) {
        val sensorArraySize = cameraHolder.cameraCharacteristics!!.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)

        if (sensorArraySize == null) {
            return
        }

        val sensorW = sensorArraySize!!.width()
        val sensorH = sensorArraySize.height()

        val convertedAreas = ArrayList<MeteringRectangle>()
        for (area in areas) {
            val x = (area.centerX - area.width / 2.0).toFloat()
            val y = (1.0 - area.centerY - area.height / 2.0).toFloat()
            val width = area.width.toFloat()
            val height = area.height.toFloat()

            // Areas whose left or top edge falls at or beyond zero are dropped rather than
            // clipped.
            if (x > 0 && y > 0) {
                convertedAreas.add(MeteringRectangle(
                        (x * sensorW).toInt(),
                        (y * sensorH).toInt(),
                        (width * sensorW).toInt(),
                        (height * sensorH).toInt(),
                        999))
            }
        }

        val areaArray = convertedAreas.toTypedArray()

        val amountOfAreas = convertedAreas.size
        val exposureAreas = convertedAreas.toTypedArray()

        // With no usable area, the existing regions and any running focus loop stay as they are.
        if (amountOfAreas == 0) {
            return
        }

        // The regions are only set on the builder; they reach the camera with the next request
        // built from it, for example by triggerAutoFocus or setExposureCompensation.
        if (cameraHolder.cameraCharacteristics!!.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF)!! > 0) {
            cameraHolder.captureRequestBuilder!!.set(CaptureRequest.CONTROL_AF_REGIONS, areaArray)
        } else {
            Logger.warning(Camera2FrameCallback::class.java, "no support for setting focus-area")
        }


        if (cameraHolder.cameraCharacteristics!!.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE)!! > 0) {
            cameraHolder.captureRequestBuilder!!.set(CaptureRequest.CONTROL_AE_REGIONS, exposureAreas)
        } else {
            Logger.warning(Camera2FrameCallback::class.java, "no support for setting exposure-area")
        }

        if (cameraHolder.cameraCharacteristics!!.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB)!! > 0) {
            cameraHolder.captureRequestBuilder!!.set(CaptureRequest.CONTROL_AWB_REGIONS, exposureAreas)
        } else {
            Logger.warning(Camera2FrameCallback::class.java, "no support for setting white-balance-area")
        }

        val focusSettings = DeviceProfiles.findDeviceProfile().deviceConfig.focusModeProvider

        val autofocusMode = focusSettings?.autofocusMode()
        // Only PASSIVE_ONLY and ENABLED_AUTO start the loop; a null provider or any other mode
        // leaves it off.
        val enableAutofocus: Boolean = autofocusMode == AutofocusMode.PASSIVE_ONLY ||
                autofocusMode == AutofocusMode.ENABLED_AUTO

        // The handler check keeps repeated calls from starting a second loop.
        if (handler == null && enableAutofocus) {
            // Handler() binds to the looper of the calling thread, so the loop runs on that
            // thread.
            val focusHandler = Handler()
            handler = focusHandler
            val focusRunnable = object : Runnable {
                override fun run() {
                    triggerAutoFocus()

                    // The runnable posts itself again, so focus is retried every 3000 ms until
                    // stopFocusRefresh removes it.
                    handler!!.postDelayed(this, 3000)
                }
            }
            runnable = focusRunnable

            focusHandler.postDelayed(focusRunnable, 3000)
        }
    }

    /**
     * Clearing handler lets the next updateMeteringAreas call start a fresh loop.
     */
    fun stopFocusRefresh() {
        if (handler != null) {
            handler!!.removeCallbacks(runnable)
        }

        handler = null
        runnable = null
    }

    /**
     * Sends an AF start only in states where focus is not settled; in any other state, such as
     * focused or actively scanning, nothing is sent.
     */
    fun triggerAutoFocus() {
        // trying to trigger autofocus.
        val requestBuilder = cameraHolder.captureRequestBuilder
        val captureSession = cameraHolder.captureSession
        val cameraCharacteristics = cameraHolder.cameraCharacteristics

        if (requestBuilder == null || captureSession == null || cameraCharacteristics == null) {
            return
        }

        try {
            cameraHolder.cameraLock.lock()

            // With no capture result yet, the state counts as INACTIVE so that a trigger is sent.
            if (afState == null) {
                afState = CameraMetadata.CONTROL_AF_STATE_INACTIVE
            }

            if (afState == CameraMetadata.CONTROL_AF_STATE_INACTIVE
                || afState == CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                || afState == CameraMetadata.CONTROL_AF_STATE_PASSIVE_SCAN) {
                // not in a good AF state. Just trigger AUTO-AF
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
                captureSession.capture(requestBuilder.build(), captureCallback, cameraHolder.backgroundHandler)
                // The trigger goes out once; the repeating request carries IDLE.
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE)
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, cameraHolder.backgroundHandler)
            }
        } catch (ace: CameraAccessException) {
            Logger.error("Camera focus trigger failed: " + ace.message)
        } finally {
            cameraHolder.cameraLock.unlock()
        }
    }

    /**
     * Does nothing if registerTorchCallback was never called or ran below API 23.
     */
    fun unregisterTorchCallback() {
        val callback = torchCallback
        if (callback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cameraHolder.cameraManager.unregisterTorchCallback(callback)
        }
    }

    /**
     * Runs on the ImageReader listener thread; captures run on the holder's background handler.
     */
    override fun onImageAvailable(reader: ImageReader) {
        val captureInformation: CaptureInfo
        // Copies the current snapshot reference under the lock, so the frame gets one consistent
        // capture-info object even if a result replaces it meanwhile.
        synchronized(captureInfo) { captureInformation = captureInfo }

        try {
            // use closes the image after the frame is passed on, which returns its buffer to the
            // reader; a null image makes image.width throw NullPointerException, which is caught
            // below.
            reader.acquireLatestImage().use { image ->
                frameListener.onFrame(
                        FrameEncoding.NV21,
                        YuvConverter.toNv21(image),
                        image.width,
                        image.height,
                        captureInformation
                )
            }
        } catch (ex: IllegalStateException) {
            Logger.exception("Camera2FrameCallback: onImageAvailable", ex)
        } catch (npe: NullPointerException) {
            Logger.exception("Camera2FrameCallback", npe)
        } catch (iae: IllegalArgumentException) {
            Logger.exception("Camera2FrameCallback", iae)
        }

    }

    companion object {

        /**
         * Called from both progressed and completed results, so the snapshot follows partial
         * metadata too.
         */
        fun updateCaptureInfo(frameCallback: Camera2FrameCallback, result: CaptureResult) {
            synchronized(frameCallback.captureInfo) {

                // Each flag is null when the result lacks that key, true only while that routine
                // is searching or scanning, and false otherwise.
                val exposureState = result.get(CaptureResult.CONTROL_AE_STATE)?.let { it == CameraMetadata.CONTROL_AE_STATE_SEARCHING }
                val focusState = result.get(CaptureResult.CONTROL_AF_STATE)?.let { it == CameraMetadata.CONTROL_AF_STATE_ACTIVE_SCAN }
                val awbState = result.get(CaptureResult.CONTROL_AWB_STATE)?.let { it == CameraMetadata.CONTROL_AWB_STATE_SEARCHING }
                // Modes are stored as their integer values in text form, or as an empty string
                // when absent; ISO falls back to 0.
                val aeMode = result.get(CaptureResult.CONTROL_AE_MODE)?.toString() ?: ""
                val afMode = result.get(CaptureResult.CONTROL_AF_MODE)?.toString() ?: ""
                val iso = result.get(CaptureResult.SENSOR_SENSITIVITY)?.toFloat() ?: 0.0f

                // A new object is built rather than changed in place, so frames already holding
                // the old snapshot are not affected.
                frameCallback.captureInfo = CaptureState(
                        evAknowledged = exposureState,
                        focusAknowledged = focusState,
                        whiteBalanceAknowledged = awbState,
                        exposureCompensationIndex = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION),
                        exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME),
                        aeMode = result.get(CaptureResult.CONTROL_MODE),
                        whiteBalanceMode = result.get(CaptureResult.CONTROL_AWB_MODE),
                        aeMetaMode = aeMode,
                        afMetaMode = afMode,
                        isoSensitivity = iso,
                        torchOn = frameCallback.torchOn,
                        cropRect = result.get(CaptureResult.SCALER_CROP_REGION))
            }
        }
    }

}

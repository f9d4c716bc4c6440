package com.torroren.android.sdk.scan.camera.legacy

import android.content.Context
import android.hardware.Camera
import android.hardware.camera2.CameraManager
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import com.torroren.android.util.display.DisplayMetricsHelper
import com.torroren.android.util.display.DisplayUtils
import com.torroren.android.core.util.log.Logger
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.integration.configs.AvCameraConfig
import com.torroren.android.sdk.scan.camera.CameraCallback
import com.torroren.android.sdk.scan.camera.CameraController2
import com.torroren.android.sdk.scan.camera.api2.Camera2Support
import com.torroren.android.sdk.scan.camera.focus.CameraFocusArea
import com.torroren.android.sdk.scan.device.FocusMode
import com.torroren.android.sdk.scan.device.FocusModeProvider
import com.torroren.android.sdk.scan.session.avas.AvasCameraInfo
import com.torroren.android.sdk.scan.session.avas.Camera1ApiAvasCameraInfo
import com.torroren.android.sdk.scan.session.legacy.CoreLegacy
import com.torroren.android.sdk.scan.session.telemetry.TelemetryKey
import java.io.IOException
import kotlin.math.abs

/**
 * This will handle the camera activity
 */
open class LegacyCameraSession(
    context: Context,
    private val callback: CameraCallback,
    private val focusMode: FocusModeProvider?,
    private val cameraConfig: AvCameraConfig
) : CameraController2 {
    /**
     * Infos of the available cameras
     */
    val cameraInfos: List<AvasCameraInfo>? =
        Camera2Support.listCameras(
            context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        )
    private var camera: Camera? = null
    protected val context: Context
    private var surfaceHolder: SurfaceHolder
    /**
     * The SurfaceView for showing the preview/camera data
     */
    val surfaceView: SurfaceView
    private var previewSize: Camera.Size? = null
    /**
     * Index of the first enumerated camera whose facing matches the config, the one Camera.open()
     * opens for the back camera. It stays 0 when none match.
     */
    private var cameraId = 0
    private var focusController: FocusController? = null
    private var previewCallback: LegacyPreviewCallback? = null
    private val surfaceCallback: SurfaceHolder.Callback =
        object : SurfaceHolder.Callback {
            override fun surfaceChanged(
                holder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int
            ) {
            }

            override fun surfaceCreated(holder: SurfaceHolder) {
                // Opening waits for the preview surface to exist. It therefore happens only after
                // the SurfaceView is attached.
                openCamera()
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
            }
        }

    /**
     * Opening and starting the camera in a Synchronized block
     */
    private fun openCamera() {
        // Uses the same lock as the synchronized stop(), so opening and releasing the camera
        // cannot interleave.
        synchronized(this) {
            try {
                val numberOfCameras = Camera.getNumberOfCameras()
                val camInfo = Camera.CameraInfo()
                val usingFrontCamera =
                    cameraConfig.facing() == AvCameraConfig.CameraFacing.FRONT
                for (i in 0 until numberOfCameras) {
                    Camera.getCameraInfo(i,
                        camInfo
                    )
                    if (camInfo.facing == if (usingFrontCamera) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK) {
                        cameraId = i
                        break
                    }
                }
                // The loop may leave camInfo at another camera, so it is read again for the chosen one.
                Camera.getCameraInfo(cameraId, camInfo)

                // Try to start the camera
                if (camera == null
                    && usingFrontCamera
                ) camera = Camera.open(
                    cameraId
                ) else if (camera == null) camera = Camera.open()
                // Order matters here. Orientation and parameters are applied before startPreview.
                // updateLayout reads the preview size that configureCamera stores in
                // DisplayMetricsHelper. FocusController reads the surface size that updateLayout
                // stores, so it must be created after updateLayout.
                camera!!.setPreviewDisplay(surfaceHolder)
                updateDisplayOrientation()
                val info = configureCamera(camInfo)
                updateLayout()
                val rotation =
                    DisplayUtils.getRotation(context)
                focusController =
                    FocusController(
                        camera!!,
                        cameraConfig,
                        rotation
                    )
                camera!!.startPreview()
                // previewSize was set by configureCamera. Any failure there throws before reaching
                // this line.
                val size = previewSize!!
                callback.onCameraReady(
                    info,
                    cameraInfos,
                    size.width,
                    size.height
                )
            } catch (ex: RuntimeException) {
                // Camera.open and setParameters throw RuntimeException when the camera is busy or
                // a setting is rejected. The error goes to the callback instead of escaping
                // surfaceCreated.
                Logger.logError(
                    "Runtime problem when opening camera", ex
                )
                callback.cameraProblemCallback("Runtime error when opening camera.")
            } catch (ex: IOException) {
                // setPreviewDisplay throws IOException when the surface cannot be used.
                Logger.logError(ex.message)
                callback.cameraProblemCallback("Runtime error when opening camera.")
            }
        }
    }

    /**
     * This will configure all the settings from the camera, like AntiBandingValue, takePicturePreviewSize...
     * @param camInfo CameraInformation
     * @return created AvasCamInfo
     */
    private fun configureCamera(camInfo: Camera.CameraInfo?): Camera1ApiAvasCameraInfo? {
        if (camera == null) {
            Logger.logDebug("No camera to configure")
            return null
        }
        val param = camera!!.getParameters()
        val supportedAntibandingValues: List<String?>? = param.getSupportedAntibanding()
        // choose filter for flicker reduction
        val desiredAntibandingValue =
            findSupportedValue(
                supportedAntibandingValues,
                Camera.Parameters.ANTIBANDING_OFF, Camera.Parameters.ANTIBANDING_60HZ,
                Camera.Parameters.ANTIBANDING_50HZ
            )
        // Preference order is OFF, then 60 Hz, then 50 Hz. A null result leaves the camera's
        // current antibanding unchanged.
        if (desiredAntibandingValue != null) {
            param.setAntibanding(desiredAntibandingValue)
        }
        val previewSizes =
            param.getSupportedPreviewSizes()

        //Find the camera preview size closest to the desired size
        var bestPreviewSize: Camera.Size? = null
        var i: Int
        var diff: Int
        var rotate: Boolean
        // Target is 1900 px on the side chosen below. Example: sizes 1920x1080 and 1280x720 give
        // differences of 20 and 620, so 1920x1080 is chosen.
        val desiredPreviewSize =
            1920 - 20
        run {
            bestPreviewSize = previewSizes[0]
            // The first listed size alone decides whether widths or heights are compared for every
            // entry.
            rotate = bestPreviewSize!!.width > bestPreviewSize!!.height
            diff =
                if (rotate) abs(
                    previewSizes[0].width - desiredPreviewSize
                ) else abs(
                    previewSizes[0].height - desiredPreviewSize
                )
            // Find the lowest diff in height/width
            i = 0
            while (i < previewSizes.size) {
                val diff2 = if (rotate) abs(
                    previewSizes[i].width - desiredPreviewSize
                ) else {
                    abs(
                        previewSizes[i].height - desiredPreviewSize
                    )
                }
                // The strict comparison keeps the earlier entry when two sizes are equally close.
                if (diff2 < diff) {
                    diff = diff2
                    bestPreviewSize = previewSizes[i]
                }
                i++
            }
        }
        // The chosen preview size is stored globally in DisplayMetricsHelper for use outside this
        // session.
        DisplayMetricsHelper.setCameraPreviewWidth(
            bestPreviewSize!!.width
        )
        DisplayMetricsHelper.setCameraPreviewHeight(
            bestPreviewSize!!.height
        )
        param.setPreviewSize(
            bestPreviewSize!!.width,
            bestPreviewSize!!.height
        )
        previewSize = bestPreviewSize!! // Save the preview size for later use
        CoreLegacy.telemetryValue(
            TelemetryKey.A_PREVIEW_SIZE
                .toString(), "" + previewSize!!.width + ", " + previewSize!!.height
        )
        // Set autofocus
        val autofocusMode: String?
        if (focusMode != null && focusMode.getFocusMode() != null) {
            // Any focus mode without a mapping falls back to FOCUS_MODE_AUTO.
            autofocusMode =
                when (focusMode.getFocusMode()) {
                    FocusMode.CONTINUOUS -> Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                    FocusMode.MACRO -> Camera.Parameters.FOCUS_MODE_MACRO
                    FocusMode.NORMAL -> Camera.Parameters.FOCUS_MODE_AUTO
                    else -> Camera.Parameters.FOCUS_MODE_AUTO
                    // Auto focus mode
                }
        } else {
            autofocusMode = Camera.Parameters.FOCUS_MODE_AUTO
        }

        // choose autofocus mode
        val foundFocusMode =
            findSupportedValue(
                param.getSupportedFocusModes(),
                autofocusMode,
                Camera.Parameters.FOCUS_MODE_MACRO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                Camera.Parameters.FOCUS_MODE_EDOF,
                Camera.Parameters.FOCUS_MODE_EDOF
            )
        // The requested mode is tried first, then the fallbacks in order. A null result leaves the
        // current focus mode unchanged.
        if (foundFocusMode != null) {
            param.setFocusMode(foundFocusMode)
        }
        CoreLegacy.telemetryValue(
            TelemetryKey.A_USED_CAMERA_FOCUS_MODE
                .toString(), foundFocusMode
        )

        // choose the range with max FPS (highest minimum)
        var index = 0
        // The range with the highest minimum wins. Because the test is <=, the later range wins a
        // tie. Example: [15000,30000] and [30000,30000] pick the second, which is 30 fps fixed
        // (values are fps times 1000).
        var maxMinFPS = 0
        val fpsRanges =
            param.getSupportedPreviewFpsRange()
        i = 0
        while (i < fpsRanges.size) {
            val range = fpsRanges[i]
            if (maxMinFPS <= range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]) {
                maxMinFPS = range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]
                index = i
            }
            i++
        }
        // Indexes the list directly, so at least one fps range must be supported.
        param.setPreviewFpsRange(
            fpsRanges[index][Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
            fpsRanges[index][Camera.Parameters.PREVIEW_FPS_MAX_INDEX]
        )

        // Remove auto exposure lock if supported
        if (param.isAutoExposureLockSupported()) {
            param.setAutoExposureLock(false)
        }
        val camConfigList =
            param.flatten()
        CoreLegacy.telemetryValue(
            TelemetryKey.A_ALL_CAMERA_CONFIGS.toString(),
            camConfigList
        )
        // All parameters are applied in one call. A rejected combination throws and is handled in
        // openCamera.
        camera!!.setParameters(param)
        // Set Camera Callback
        previewCallback =
            LegacyPreviewCallback(
                callback,
                bestPreviewSize!!.width,
                bestPreviewSize!!.height
            )
        // Frames are interpreted with the chosen preview size, so the callback must be built after
        // that size is fixed.
        camera!!.setPreviewCallback(previewCallback)
        // Create CameraInfo
        return Camera1ApiAvasCameraInfo(
            cameraId,
            camInfo!!.facing,
            hasFlash()
        )
    }

    /**
     * This will return the first desired value that is supported by the camera
     * @param supported the values supported by the camera
     * @param desired the wanted values, in order of preference
     * @return the first supported desired value or null
     */
    private fun findSupportedValue(
        supported: Collection<String?>?,
        vararg desired: String?
    ): String? {
        if (supported != null) {
            for (value in desired) {
                if (supported.contains(value)) return value
            }
        }
        return null
    }

    /**
     * This will set the display orientation of the preview from the camera and display rotation
     */
    private fun updateDisplayOrientation() {
        val camInfo = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, camInfo)
        val degrees =
            DisplayUtils.getRotation(context)

        // Default Display Orientation is depending on Phone-Rotation and Front/Back-Camera
        // It needs to be "Inverted", when front Camera is used
        var result: Int
        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example for the front camera: orientation 270 with rotation 0 gives 270, which the
            // mirror compensation turns into 90.
            result = (camInfo.orientation + degrees) % 360
            result = (360 - result) % 360 // compensate the mirror
        } else {
            // Example for the back camera: orientation 90 with rotation 0 gives 90, and rotation
            // 90 gives 0.
            result = (camInfo.orientation - degrees + 360) % 360
        }
        // The result is always 0, 90, 180 or 270, the only values setDisplayOrientation accepts.
        camera!!.setDisplayOrientation(result)
        // Save this Value for later use
        DisplayMetricsHelper.displayOrientation = result
    }

    /**
     * This will size and position the preview on the screen
     */
    private fun updateLayout() {
        // Do size adjustments
        val displayAR =
            DisplayUtils.getDisplayWidth(context).toFloat() / DisplayUtils.getDisplayHeight(context)
                .toFloat()

        // Do size adjustments
        val previewAR =
            DisplayMetricsHelper.getHeightForRotation(
                DisplayUtils.getRotation(context)
            )
                .toFloat() / DisplayMetricsHelper.getWidthForRotation(
                DisplayUtils.getRotation(context)
            ).toFloat()
        val params: FrameLayout.LayoutParams
        // If the preview is relatively wider, its height matches the display (times zoom) and its
        // width overflows. Example: display 1080x1920 (0.5625), previewAR 0.75, zoom 1 gives
        // 1440x1920.
        if (previewAR >= displayAR) {
            val previewHeight =
                (cameraConfig.softwareZoomFactor() * DisplayUtils.getDisplayHeight(context)).toInt()
            val surfaceHeight = previewHeight.toFloat()
            val surfaceWidth = previewAR * surfaceHeight
            params = FrameLayout.LayoutParams(
                surfaceWidth.toInt(), previewHeight
            )
            DisplayMetricsHelper.setSurfaceWidth(surfaceWidth)
            DisplayMetricsHelper.setSurfaceHeight(surfaceHeight)
        } else {
            val previewWidth =
                (cameraConfig.softwareZoomFactor() * DisplayUtils.getDisplayWidth(context)).toInt()
            val surfaceWidth = previewWidth.toFloat()
            val surfaceHeight = surfaceWidth / previewAR
            params = FrameLayout.LayoutParams(
                previewWidth, surfaceHeight.toInt()
            )
            DisplayMetricsHelper.setSurfaceWidth(surfaceWidth)
            DisplayMetricsHelper.setSurfaceHeight(surfaceHeight)
        }

        surfaceView.setLayoutParams(params)

        // If the preview is wider than the display, move the view so it is centered.
        var xp = (DisplayUtils.getDisplayWidth(context)
                - DisplayMetricsHelper.getSurfaceWidth()) / 2f
        // Continuing that example, xp = (1080 - 1440) / 2 = -180, and a shift of -180 centres the
        // 1440 px view.
        if (xp < 0) {
            // Right-to-left layouts get the opposite horizontal shift.
            if (context.resources.getBoolean(R.bool.is_right_to_left)) {
                surfaceView.setTranslationX(-xp)
            } else {
                surfaceView.setTranslationX(xp)
            }
        }
        val yp = (DisplayUtils.getDisplayHeight(context)
                - DisplayMetricsHelper.getSurfaceHeight()) / 2f
        // If the preview is higher than the display, move it further up
        // by 65% of a quarter of the display height
        val topSpace = (DisplayUtils.getDisplayHeight(context) * 0.65
                / 4f).toFloat()
        // Only a preview taller than the display is shifted. A shorter one keeps its position.
        if (yp < 0) surfaceView.setTranslationY(yp - topSpace)

        // Save final values for other usage
        DisplayMetricsHelper.setSurfaceX(
            surfaceView.getX()
        )
        DisplayMetricsHelper.setSurfaceY(
            surfaceView.getY()
        )
    }

    override fun setTorch(on: Boolean) {
        try {
            if (!hasFlash()) return
            // set torch
            val parameters = camera!!.getParameters()
            if (on) parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH) else parameters.setFlashMode(
                Camera.Parameters.FLASH_MODE_OFF
            )
            camera!!.setParameters(parameters)
            // Recorded so that every following frame reports the torch state. A missing
            // previewCallback throws and is only logged.
            previewCallback!!.torchEnabled = on
        } catch (exception: Exception) {
            Logger.logError(exception.message)
        }
    }

    override fun getView(): View = surfaceView

    /**
     * This will restart the automatic focus
     */
    override fun resetFocus() {
        // Requires the camera to be open already, since focusController is null before that.
        // Disabling and then enabling drops any pending retry and schedules a new one.
        focusController!!.disableFocus()
        focusController!!.enableFocus()
    }

    /**
     * This will set a specific exposure compensation for the camera
     * @param value given calculated exposure
     */
    override fun setExposure(value: Double) {
        if (camera == null) return
        try {
            val parameters = camera!!.getParameters()

            val minCompensation =
                parameters.getMinExposureCompensation()
            val maxCompensation =
                parameters.getMaxExposureCompensation()
            val exposureCompensationStep =
                parameters.getExposureCompensationStep()
            // The value is in EV and is converted to compensation steps, then clamped. Example:
            // 1.0 EV with step 0.5 gives index 2.
            var compensation =
                Math.round(value / exposureCompensationStep).toInt()
            if (compensation < minCompensation) {
                compensation = minCompensation
            }
            if (compensation > maxCompensation) {
                compensation = maxCompensation
            }
            parameters.setExposureCompensation(compensation)
            camera!!.setParameters(parameters)
            // Frames are tagged with the step index, not with EV.
            previewCallback!!.exposureCompensation = compensation
        } catch (exception: Exception) {
            Logger.logError(exception.message)
        }
    }

    override fun adjustExposure(value: Double) {
        // Scales by 4 and inverts the sign. Example: 0.25 requests -1.0 EV, which is index -2 at
        // step 0.5.
        this.setExposure(value * 4.0 * -1)
    }

    /**
     * This will set the focus and metering point to the center of the preview
     * @param focusMeteringAreas List, where to measure the exposure
     */
    override fun setFocusAreas(focusMeteringAreas: List<CameraFocusArea>) {
        if (focusController != null && camera != null) {
            try {
                focusController!!.setFocusPoint(0.5f, 0.5f)
            } catch (ex: RuntimeException) {
                Logger.logError("Problem with set Focus Metering area", ex)
            }
        }
    }

    /**
     * This will check if the current camera has a Flashlight
     * @return true if has Flashlight, else false
     */
    fun hasFlash(): Boolean {
        if (camera == null) return false
        val parameters: Camera.Parameters = camera!!.getParameters()
        // A null flash mode means the camera has no flash unit.
        if (parameters.getFlashMode() == null) return false
        val supportedFlashModes: List<String?>? = parameters.getSupportedFlashModes()
        // A list holding only FLASH_MODE_OFF does not count as a flash.
        return (supportedFlashModes != null
                && !supportedFlashModes.isEmpty()
                && !(supportedFlashModes.size == 1
                && supportedFlashModes[0] == Camera.Parameters.FLASH_MODE_OFF))
    }

    /**
     * This will unset the surfaceviewListener the camera and clear them
     */
    @Synchronized
    override fun stop() {
        // Unbind events
        if (focusController != null) focusController!!.disableFocus()
        // Also when the surface was not created yet, so no camera opens after stop.
        surfaceHolder.removeCallback(surfaceCallback)
        // Free camera
        if (camera != null) {
            // The preview callback is cleared before release so no frame is delivered for a
            // released camera.
            camera!!.setPreviewCallback(null)
            camera!!.release()
            camera = null
        }
    }

    /**
     * Creates the preview SurfaceView and registers the surface callback
     */
    init {
        this.context = context
        surfaceView = SurfaceView(
            this.context
        )
        surfaceHolder = surfaceView.getHolder()
        // Registered at construction, so the camera opens whenever this view's surface is created,
        // until stop() removes it.
        this.surfaceHolder.addCallback(surfaceCallback)
    }
}

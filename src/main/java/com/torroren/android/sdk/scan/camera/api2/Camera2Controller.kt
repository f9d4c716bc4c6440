/*
 * Runs a device camera through the Camera2 API: a TextureView shows the preview while an
 * ImageReader hands YUV frames to Camera2FrameCallback, and the exposure, metering-area and torch
 * calls are forwarded to that same object. Control starts when the texture surface appears:
 * configureCamera picks the camera and preview size, then openCamera opens the device on a
 * HandlerThread, and the device callback builds the capture session and reports readiness through
 * CameraCallback. A one-permit semaphore orders opening against stop, so teardown waits until the
 * session has been requested. A ReentrantLock guards edits to the shared CaptureRequest.Builder,
 * and stop releases session, device, reader and surface before ending the background thread.
 */
package com.torroren.android.sdk.scan.camera.api2

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View

import com.torroren.android.core.util.log.Logger
import com.torroren.android.util.display.DisplayUtils
import com.torroren.android.sdk.integration.configs.AvCameraConfig
import com.torroren.android.sdk.scan.camera.CameraCallback
import com.torroren.android.sdk.scan.camera.CameraController2
import com.torroren.android.sdk.scan.camera.focus.CameraFocusArea
import com.torroren.android.sdk.scan.device.DeviceProfiles

import java.util.Arrays
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.abs
import kotlin.math.min

/**
 * Open, so a subclass can reach the protected members: context, createCaptureSession,
 * configureCamera, openCamera and stateCallback.
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
internal open class Camera2Controller(
    protected val context: Context,
    private val callback: CameraCallback,
    private val config: AvCameraConfig
) : CameraController2 {

    /**
     * Obtained once at construction and used for camera lookup, characteristics, opening and the
     * separate-torch path.
     */
    internal val cameraManager: CameraManager =
        context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    private val textureView = PreviewTextureView(context, config)
    /**
     * Receives this, so it can reach the internal session, builder, handler and lock;
     * createCaptureSession also makes it the ImageReader's listener.
     */
    private val featureController = Camera2FrameCallback(this, config, callback)

    /**
     * Both are replaced by each createCaptureSession and are null before the first session and
     * after stop.
     */
    internal var captureSession: CameraCaptureSession? = null
    internal var captureRequestBuilder: CaptureRequest.Builder? = null
    /**
     * Set together with cameraInfo and cameraCharacteristics in configureCamera; reading any of
     * them earlier throws UninitializedPropertyAccessException, which is why stop checks
     * cameraInfo first.
     */
    internal lateinit var cameraId: String
    internal lateinit var cameraCharacteristics: CameraCharacteristics
    internal lateinit var cameraInfo: Camera2Support.CameraIdInfo

    private var previewSurface: Surface? = null
    private var previewSize: Size? = null

    private var cameraDevice: CameraDevice? = null
    private var imageReader: ImageReader? = null
    /**
     * Bound to backgroundThread's looper in openCamera; image callbacks and repeating-request
     * callbacks are posted to it.
     */
    internal var backgroundHandler: Handler? = null
    private var backgroundThread: HandlerThread? = null

    private val supportedCapabilities = HashSet<Int>()

    /**
     * Held while settings are written to captureRequestBuilder and requests are built from it.
     */
    internal val cameraLock = ReentrantLock()

    // Guards opening and closing of the camera device
    private val cameraOpenLock = Semaphore(1)

    init {
        textureView.setSurfaceTextureListener(object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                // A new view size changes the fill scale computed in updateTransform.
                updateTransform(this@Camera2Controller)
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                // Must run first, because updateTransform and openCamera read previewSize and
                // cameraInfo, which it sets.
                configureCamera()
                updateTransform(this@Camera2Controller)
                // Handler() binds to the calling thread's looper, here the UI thread that delivers
                // TextureView callbacks, so the camera opens 100 ms later on that thread.
                Handler().postDelayed({ openCamera() }, 100)
            }
        })
    }

    override fun getView(): View? {
        return textureView
    }

    override fun resetFocus() {
    }

    override fun setExposure(value: Double) {
        featureController.setExposureCompensation(value)
    }

    override fun adjustExposure(value: Double) {
        // Scales and negates the input: 0.5 becomes -2.0 and -0.25 becomes 1.0, while setExposure
        // passes its value unchanged.
        featureController.setExposureCompensation(-1.0 * 4.0 * value)
    }

    override fun setFocusAreas(focusMeteringAreas: List<CameraFocusArea>) {
        featureController.updateMeteringAreas(focusMeteringAreas)
    }

    override fun setTorch(turnOn: Boolean) {
        try {
            // Equal ids mean the torch is driven through the flash mode of the preview request;
            // otherwise the torch belongs to another camera id and is switched through
            // CameraManager.
            if (cameraInfo.id == cameraId) {
                val characteristics = cameraManager.getCameraCharacteristics(cameraInfo.id)
                val flashSupported = characteristics[CameraCharacteristics.FLASH_INFO_AVAILABLE]

                if (flashSupported == true) {
                    // The capture request is shared with the frame processing, so guard it
                    cameraLock.lock()
                    if (turnOn) {
                        captureRequestBuilder!![CaptureRequest.FLASH_MODE] =
                            CaptureRequest.FLASH_MODE_TORCH
                    } else {
                        captureRequestBuilder!![CaptureRequest.FLASH_MODE] =
                            CaptureRequest.FLASH_MODE_OFF
                    }

                    // Apply the new flash mode to the running session
                    val requestBuilder = captureRequestBuilder
                    if (requestBuilder != null) {
                        val session = captureSession
                        if (session != null) {
                            session.setRepeatingRequest(
                                requestBuilder.build(),
                                featureController.flashCallback,
                                backgroundHandler
                            )
                        }
                    }
                }
            } else {
                cameraManager.setTorchMode(cameraId, turnOn)
            }
        } catch (e: CameraAccessException) {
            Logger.error("Camera configuration for torch failed: ${e.message}")
        } catch (e: NullPointerException) {
            // Reached when captureRequestBuilder is still null, for example before the first
            // session exists.
            Logger.error("Camera configuration for torch failed: ${e.message}")
        } finally {
            // The lock is taken only when flash is supported, so the current-thread check keeps an
            // untaken lock from being unlocked.
            if (cameraInfo.id == cameraId && cameraLock.isHeldByCurrentThread) {
                cameraLock.unlock()
            }
        }
    }

    /**
     * Builds a session with two outputs, the ImageReader and the preview Surface, both at
     * previewSize; it runs from stateCallback.onOpened on the background thread, and any exception
     * during setup, including a null previewSize, texture or device, goes to
     * cameraProblemCallback.
     */
    protected fun createCaptureSession() {
        // We need to close the current camera session prior to creating a new one.
        val current = captureSession
        if (current != null) {
            current.close()
            captureSession = null
        }

        try {
            // Create ImageReader for camera Preview
            imageReader = ImageReader.newInstance(
                previewSize!!.width,
                previewSize!!.height, ImageFormat.YUV_420_888, 2
            )

            // An ImageReader lets at most two images be held at once, so each acquired image must
            // be closed before more can be acquired.
            imageReader!!.setOnImageAvailableListener(featureController, backgroundHandler)

            val texture = textureView.surfaceTexture!!
            // Matching the texture buffer to previewSize gives the preview stream and the reader
            // stream one resolution.
            texture.setDefaultBufferSize(previewSize!!.width, previewSize!!.height)
            val surface = Surface(texture)
            previewSurface = surface

            // Create a CaptureRequest.Builder for a preview capture
            captureRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            captureRequestBuilder!!.addTarget(imageReader!!.surface)
            captureRequestBuilder!!.addTarget(surface)

            val surfaces = ArrayList<Surface>()

            // add image reader to the capture session
            surfaces.add(imageReader!!.surface)
            surfaces.add(surface)

            // A null handler delivers these callbacks on the calling thread's looper, which is the
            // background thread when called from onOpened.
            cameraDevice!!.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
                override fun onConfigureFailed(session: CameraCaptureSession) {
                }

                override fun onConfigured(session: CameraCaptureSession) {
                    // The camera is already closed
                    if (cameraDevice == null) {
                        return
                    }
                    captureSession = session

                    try {
                        cameraLock.lock()

                        val builder = captureRequestBuilder!!
                        val deviceProfile = DeviceProfiles.findDeviceProfile()
                        val settings = deviceProfile.deviceConfig.scanSettings

                        // This first repeating request starts the stream with the template
                        // defaults; the same builder is then adjusted and submitted again,
                        // replacing it.
                        val previewRequest = builder.build()
                        session.setRepeatingRequest(
                            previewRequest,
                            null,
                            backgroundHandler
                        )

                        builder[CaptureRequest.FLASH_MODE] = CaptureRequest.FLASH_MODE_OFF
                        builder[CaptureRequest.CONTROL_MODE] = CaptureRequest.CONTROL_MODE_AUTO
                        builder[CaptureRequest.CONTROL_AWB_MODE] =
                            CaptureRequest.CONTROL_AWB_MODE_AUTO
                        builder[CaptureRequest.CONTROL_AE_MODE] =
                            CaptureRequest.CONTROL_AE_MODE_ON
                        builder[CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION] = 0
                        builder[CaptureRequest.CONTROL_AE_ANTIBANDING_MODE] =
                            CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_OFF

                        // Map the configured focus mode (by its position) to the autofocus mode
                        val focusMode = settings?.focusMode
                        if (focusMode != null) {
                            // Ordinal 0 selects macro, 1 auto and 2 continuous-picture; any other
                            // ordinal leaves the template's autofocus mode.
                            when (focusMode.ordinal) {
                                0 -> builder[CaptureRequest.CONTROL_AF_MODE] =
                                    CaptureRequest.CONTROL_AF_MODE_MACRO
                                1 -> builder[CaptureRequest.CONTROL_AF_MODE] =
                                    CaptureRequest.CONTROL_AF_MODE_AUTO
                                2 -> builder[CaptureRequest.CONTROL_AF_MODE] =
                                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                            }
                        } else {
                            // Without scan settings, autofocus defaults to continuous-picture.
                            builder[CaptureRequest.CONTROL_AF_MODE] =
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                        }
                        builder[CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE] =
                            CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF

                        // Crop the sensor area according to the configured zoom
                        val zoomSetting = settings?.downScaleFactorForImagePreprocessing
                        if (zoomSetting != null) {
                            val maximumZoom =
                                cameraCharacteristics[CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM]!!
                            val activeSize =
                                cameraCharacteristics[CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE]
                            // A setting of 1 gives zoom 1, the whole array, and 0 gives
                            // maximumZoom + 1, clamped below; with maximumZoom 4 and setting 0.5,
                            // 4 - 2 + 1 = 3.
                            val zoom = maximumZoom - (maximumZoom * zoomSetting) + 1f
                            val validZoom = if (zoom > maximumZoom) {
                                maximumZoom
                            } else {
                                zoom
                            }
                            // Math.round on a Float yields an Int. For a 4000 px wide array at
                            // zoom 3, 4000 / 3 rounds to 1333, so cropW is 1333.
                            val cropW = Math.round(activeSize!!.width() / validZoom)
                            val cropH = Math.round(activeSize.height() / validZoom)
                            // The region is cropW by cropH, centred on the active array. With the
                            // numbers above it runs from x = 1333 to x = 2666.
                            val cropRegion = Rect(
                                (activeSize.width() - cropW) / 2, (activeSize.height() - cropH) / 2,
                                (activeSize.width() - cropW) / 2 + cropW, (activeSize.height() - cropH) / 2 + cropH
                            )

                            // The crop is only in the second request, so the first request above
                            // runs over the full array.
                            builder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion)
                        }

                        session.setRepeatingRequest(
                            builder.build(),
                            null,
                            backgroundHandler
                        )
                    } catch (e: CameraAccessException) {
                        // The exception is only logged, and onCameraReady below still runs.
                        Logger.error("Camera configuration failed: ${e.message}")
                    } finally {
                        cameraLock.unlock()
                    }

                    // Built from the builder after the settings above and after the lock is
                    // released, so the reported info reflects the final request.
                    val camera2ApiAvasCameraInfo = Camera2Support.createCameraInfo(cameraInfo.id, cameraCharacteristics, captureRequestBuilder)
                    callback.onCameraReady(camera2ApiAvasCameraInfo, Camera2Support.listCameras(cameraManager), previewSize!!.width, previewSize!!.height)
                }
            }, null)
        } catch (ex: Exception) {
            Logger.error(ex.message)
            callback.cameraProblemCallback("Camera session setup failed.")
        }
    }

    /**
     * Picks the camera, reads its characteristics and chooses the preview size, then sizes the
     * view; it runs on the UI thread before openCamera, and access or null errors are only logged,
     * which can leave previewSize null.
     */
    protected fun configureCamera() {
        try {
            // Select the camera according to the configuration
            cameraInfo = Camera2Support.findCameraIdInfo(cameraManager, config)
            cameraId = Camera2Support.findCameraId(cameraManager, config)

            // Different ids mean the torch sits on a camera other than the one previewing; a torch
            // callback is then registered, and stop unregisters it under the same condition.
            if (cameraInfo.id != cameraId) {
                featureController.registerTorchCallback()
            }
            Logger.debug("Camera2API: used Camera $cameraInfo")

            cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraInfo.id)

            val caps = cameraCharacteristics[CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES]!!
            // The HashSet keeps each capability once even if configureCamera runs again.
            caps.forEach { supportedCapabilities.add(it) }

            val map = cameraCharacteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]!!

            // 1920x1080 is used for ordinal 0 and for any ordinal other than 1 or 2.
            var width = 1920
            var height = 1080

            // Requested frame resolution by its position in the configuration
            when (config.frameResolution().ordinal) {
                1 -> {
                    width = 2560
                    height = 1440
                }
                2 -> {
                    width = 4096
                    height = 2160
                }
            }

            val orientation = cameraCharacteristics[CameraCharacteristics.SENSOR_ORIENTATION]!!
            // At sensor orientation 0 or 180, width and height are swapped, so the default asks
            // for maxWidth 1080 and maxHeight 1920.
            if (orientation == 0 || orientation == 180) {
                previewSize = chooseSize(map.getOutputSizes(ImageFormat.YUV_420_888), height, width)
            } else {
                previewSize = chooseSize(map.getOutputSizes(ImageFormat.YUV_420_888), width, height)
            }

            Logger.debug("getOutputSizes -> ${Arrays.toString(map.getOutputSizes(ImageFormat.YUV_420_888))}")

            // A null previewSize from chooseSize throws here and is caught as a
            // NullPointerException below.
            textureView.layoutForPreviewSize(previewSize!!.width, previewSize!!.height)

            Logger.debug("selected preview -> ${previewSize!!.width}x${previewSize!!.height}")

        } catch (ex: CameraAccessException) {
            Logger.error(ex.message)
        } catch (ex: NullPointerException) {
            Logger.error(ex.message)
        }
    }

    /**
     * Opens the selected camera on a background thread.
     *
     */
    @SuppressLint("MissingPermission")
    protected fun openCamera() {
        // Opening camera is done in background thread
        backgroundThread = HandlerThread("Camera2API")
        // A new background thread is created on each call; stop quits and joins it.
        backgroundThread!!.start()
        backgroundHandler = Handler(backgroundThread!!.looper)

        try {
            // The permit is returned by stateCallback once the device reports opened, disconnected
            // or error. After a timeout the camera is not opened.
            if (!cameraOpenLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                callback.cameraProblemCallback("Time out waiting to lock camera opening.")
                return
            }
            // On success the permit stays taken until stateCallback returns it.
            cameraManager.openCamera(cameraInfo.id, stateCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            Logger.error(e.message)
        } catch (e: InterruptedException) {
            callback.cameraProblemCallback("Interrupted while trying to lock camera opening.")
        }
    }

    /**
     * Tears down in a fixed order: torch off and focus refresh stopped while builder and session
     * still exist, then the session, device, reader and preview surface under the open permit, and
     * finally the background thread.
     */
    override fun stop() {
        // Nothing was opened while the preview surface never appeared, and a surface that appears
        // later opens nothing either.
        if (!::cameraInfo.isInitialized) {
            textureView.setSurfaceTextureListener(null)
            return
        }
        var openLockHeld = false
        try {
            setTorch(false)
            featureController.stopFocusRefresh()

            if(cameraInfo.id != cameraId) {
                featureController.unregisterTorchCallback()
            }

            // Waits without a timeout, unlike openCamera, until an opening in progress has
            // requested its session.
            cameraOpenLock.acquire()
            openLockHeld = true
            if (null != captureSession) {
                // The session is closed before the device it belongs to.
                captureSession!!.close()
                captureSession = null
            }
            if (null != cameraDevice) {
                cameraDevice!!.close()
                cameraDevice = null
            }
            if (null != imageReader) {
                imageReader!!.close()
                imageReader = null
            }
            if (null != previewSurface) {
                previewSurface!!.release()
                previewSurface = null
            }
        } catch (e: InterruptedException) {
            Logger.error(e.message)
            // Interrupted during acquire means no permit was taken, so the finally block returns
            // nothing.
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        } finally {
            // Only a permit that was taken is returned.
            if (openLockHeld) cameraOpenLock.release()
        }

        val thread = backgroundThread
        if (thread != null) {
            // quitSafely lets messages already due run, and join waits for the thread to end
            // before the handler fields are cleared; if join is interrupted, both fields stay set.
            thread.quitSafely()
            try {
                thread.join()
                backgroundThread = null
                backgroundHandler = null
            } catch (e: InterruptedException) {
                Logger.error(e.message)
            }
        }
    }

    /**
     * Runs on backgroundHandler, as passed to openCamera, and each path returns the permit taken
     * there.
     */
    protected val stateCallback = object : CameraDevice.StateCallback() {

        override fun onOpened(camera: CameraDevice) {
            // The permit is freed once the session is requested, so stop() does not close the
            // device and reader while createCaptureSession is using them.
            cameraDevice = camera
            createCaptureSession()
            cameraOpenLock.release()
        }

        override fun onDisconnected(camera: CameraDevice) {
            cameraOpenLock.release()
            // Clearing cameraDevice also makes a pending onConfigured return early.
            camera.close()
            cameraDevice = null
        }

        override fun onError(camera: CameraDevice, error: Int) {
            cameraOpenLock.release()
            camera.close()
            cameraDevice = null
        }
    }

    /**
     * Picks the size whose height is closest to maxHeight among those whose width/height ratio is
     * within 0.2 of maxWidth/maxHeight, or else the closest height over all sizes; neither bound
     * caps the result, and null or empty choices give null.
     */
    private fun chooseSize(choices: Array<out Size>?, maxWidth: Int, maxHeight: Int): Size? {
        val aspectRatio = maxWidth.toDouble() / maxHeight.toDouble()
        val aspectRatioTolerance = 0.2

        var best: Size? = null

        if (choices == null) {
            return best
        }

        // 1. Find the requested aspect ratio at matching height
        var bestDiff = Double.MAX_VALUE
        for (size in choices) {
            val ratio = size.width.toDouble() / size.height.toDouble()
            // For a 1920x1080 request the target ratio is 1.78: 1280x720 passes, while 1440x1080
            // at 1.33 is skipped.
            if (Math.abs(ratio - aspectRatio) > aspectRatioTolerance) {
                continue
            }

            // The strict comparison keeps the first size on a tie.
            if (abs(size.height - maxHeight) < bestDiff) {
                bestDiff = Math.abs(size.height - maxHeight).toDouble()
                best = size
            }
        }

        // 2. Match with getting as closed to the height as possible
        if (best == null) {
            bestDiff = Double.MAX_VALUE
            for (size in choices) {
                if (abs(size.height - maxHeight) < bestDiff) {
                    bestDiff = Math.abs(size.height - maxHeight).toDouble()
                    best = size
                }
            }
        }

        return best
    }

    companion object {
        /**
         * Builds the TextureView matrix from the display rotation, compared as degrees, together
         * with the view and preview sizes.
         */
        private fun updateTransform(cameraController: Camera2Controller) {
            val displayRotation =
                DisplayUtils.getDisplayRotation(cameraController.context)
            val matrix = Matrix()

            //scale to fill:
            val centerX = cameraController.textureView.width / 2f
            val centerY = cameraController.textureView.height / 2f

            // rotate up/down portrait/landscape
            if (displayRotation == 90 || displayRotation == 270) {
                val viewRect = RectF(
                    0F,
                    0F,
                    cameraController.textureView.width.toFloat(),
                    cameraController.textureView.height.toFloat()
                )
                // Width and height of previewSize are swapped here, and the rectangle is centred
                // on the view before setRectToRect maps the view onto it.
                val bufferRect = RectF(
                    0f,
                    0f,
                    cameraController.previewSize!!.height.toFloat(),
                    cameraController.previewSize!!.width.toFloat()
                )

                bufferRect.offset(
                    centerX - bufferRect.centerX(),
                    centerY - bufferRect.centerY()
                )

                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)

                // Scale is the smaller of view width and view height over preview height: a
                // 1920x1080 view with preview height 1080 gives min(1.78, 1.0) = 1.0.
                var scale = cameraController.textureView.width.toFloat() / cameraController.previewSize!!.height
                scale = min(
                    scale,
                    cameraController.textureView.height.toFloat() / cameraController.previewSize!!.height
                )

                matrix.postScale(scale, scale, centerX, centerY)
            }

            // compensate the display rotation
            matrix.postRotate(-displayRotation.toFloat(), centerX, centerY)

            cameraController.textureView.setTransform(matrix)
            cameraController.textureView.requestLayout()
        }
    }
}

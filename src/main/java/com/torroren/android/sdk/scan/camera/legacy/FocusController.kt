package com.torroren.android.sdk.scan.camera.legacy

import android.graphics.Rect
import android.hardware.Camera
import android.os.AsyncTask
import com.torroren.android.util.display.DisplayMetricsHelper
import com.torroren.android.core.util.log.Logger
import com.torroren.android.sdk.integration.configs.AvCameraConfig
import java.util.concurrent.RejectedExecutionException
import kotlin.math.abs

/**
 * This will handle the Focus for the legacy-camera
 */
@Deprecated("")
class FocusController(
    private val camera: Camera,
    config: AvCameraConfig,
    rotation: Int
) : Camera.AutoFocusCallback {
    private var focusX = 0.0
    private var focusY = 0.0
    private var focusDisabled = false
    private var autoFocusPending = false
    /**
     * Nothing autofocuses until setFocusPoint has run once. Before that, scheduled retries return
     * without acting.
     */
    private var focusRequested = false

    /** The Task containing the next refocus call.  */
    private var focusTask: AsyncTask<*, *, *>? = null

    /** The focus- and metering-Area.  */
    private var focusArea: Camera.Area? = null
    private var meteringArea: Camera.Area? = null
    private var focusAreas: MutableList<Camera.Area>? = null
    private var meteringAreas: MutableList<Camera.Area>? = null
    private var focusWidth = 0
    private var focusHeight = 0

    /** Set the point to focus and meter on when the camera autofocuses.
     * @param focusX x-coordinate of focus point
     * @param focusY y-coordinate of focus point
     */
    fun setFocusPoint(focusX: Float, focusY: Float) {
        try {
            this.focusX = focusX.toDouble()
            this.focusY = focusY.toDouble()
            focusAreas = ArrayList()
            meteringAreas = ArrayList()
            // Coordinates use the Camera.Area space of -1000 to 1000. Left and right come from
            // focusY and focusWidth, top and bottom from focusX and focusHeight. Example: point
            // 0.5 with size 300 gives Rect(-299, -299, 300, 300).
            val rectA = Rect(
                (focusY.toDouble() - focusWidth).toInt(), (focusX.toDouble() - focusHeight).toInt(),
                (focusY.toDouble() + focusWidth).toInt(), (focusX.toDouble() + focusHeight).toInt()
            )

            // Check if these settings are OK
            if (abs(rectA.left) > 1000 || abs(rectA.top) > 1000 || abs(rectA.right) > 1000
                || abs(rectA.bottom) > 1000
            ) {
                // This is only logged. The area is still applied, and a rejected value shows up as
                // an exception from setParameters.
                Logger.logError("Focus Metering Point is wrong!")
            }
            // 1000 is the highest weight Camera.Area accepts.
            focusArea = Camera.Area(rectA, 1000)
            meteringArea = Camera.Area(rectA, 1000)
            // add both area
            focusAreas!!.add(focusArea!!)
            meteringAreas!!.add(meteringArea!!)

            // get access to the camera parameters
            val cameraParameters: Camera.Parameters? = camera.getParameters()
            if (cameraParameters!!.getMaxNumFocusAreas() > 0) {
                cameraParameters.setFocusAreas(focusAreas)
            } else {
                Logger.logDebug("no support for setting focus-area")
            }
            if (cameraParameters.getMaxNumMeteringAreas() > 0) {
                cameraParameters.setMeteringAreas(meteringAreas)
            } else {
                Logger.logDebug("no support for setting metering-area")
            }
            camera.setParameters(cameraParameters)
        } catch (ex: Exception) {
            Logger.logError(ex.message)
        }
        // Set even when applying the areas failed, so autofocus still runs.
        focusRequested = true
        // set auto focus (again)
        triggerAutoFocus()
    }

    /* (non-Javadoc)
	 * @see android.hardware.Camera.AutoFocusCallback#onAutoFocus(boolean, android.hardware.Camera)
	 */
    @Synchronized
    override fun onAutoFocus(success: Boolean, camera: Camera?) {
        // Each completed autofocus schedules the next one about 2 s later. This loop continues
        // until disableFocus.
        autoFocusPending = false
        scheduleAutoFocus()
    }

    /** Schedule an auto focus shortly. */
    @Synchronized
    private fun scheduleAutoFocus() {
        // At most one retry task is pending at a time.
        if (!focusDisabled && focusTask == null) {
            val task: FocusRetryTask =
                FocusRetryTask()
            try {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                focusTask = task
            } catch (e: RejectedExecutionException) {
                Logger.logError(e.message)
            }
        }
    }

    /** Cancel the next scheduled auto focus activity. */
    @Synchronized
    private fun cancelAutoFocus() {
        if (focusTask != null) {
            if (focusTask!!.status !== AsyncTask.Status.FINISHED) {
                // cancel(true) interrupts the sleep in FocusRetryTask. The InterruptedException is
                // caught and logged.
                focusTask!!.cancel(true)
            }
            focusTask = null
            autoFocusPending = false
        }
    }

    /** A limited variant of auto-focusing the camera. */
    @Synchronized
    private fun triggerAutoFocus() {
        if (focusRequested) {
            // Cleared first so that a failure below can schedule a new task.
            focusTask = null
            if (!focusDisabled) {
                // Skipped while an earlier autoFocus call has not reported back.
                if (!autoFocusPending) {
                    try {
                        camera.autoFocus(this)
                        autoFocusPending = true
                    } catch (ex: Exception) {
                        Logger.logError(ex.message)
                        // Try again later
                        scheduleAutoFocus()
                    }
                }
            }
        }
    }

    /** Enable the automatic focus. */
    @Synchronized
    fun enableFocus() {
        focusDisabled = false
        // Clears the pending flag so that a callback lost while focus was disabled cannot block
        // future autofocus calls.
        autoFocusPending = false
        scheduleAutoFocus()
    }

    /** Disable the automatic focus. */
    @Synchronized
    fun disableFocus() {
        focusDisabled = true
        if (focusRequested) {
            cancelAutoFocus()
        }
    }

    /** Task that triggers the auto focus again after a delay. */
    private inner class FocusRetryTask
        : AsyncTask<Any?, Any?, Any?>() {
        protected override fun doInBackground(vararg params: Any?): Any? {
            try {
                // wait 2000ms before the next try
                Thread.sleep(2000)
                // Runs on the thread-pool thread and takes this object's lock.
                triggerAutoFocus()
            } catch (e: InterruptedException) {
                Logger.logError(e.message)
            }
            return null
        }
    }

    /**
     * Create a handler that also responds to occasional re-focus requests.
     * @param camera The camera to auto-focus.
     */
    init {
        // Needs the surface size that LegacyCameraSession.updateLayout stores, so it is built
        // after it. Example: surfaceWidth 1440, surfaceHeight 1920, rotation 0 and zoom 1 give a ratio of
        // 1.333, focusWidth 225 and focusHeight 300.
        val screenW: Float = DisplayMetricsHelper.getSurfaceHeight()
        val screenH: Float = DisplayMetricsHelper.getSurfaceWidth()
        val screenRatio: Float = screenW / screenH
        // for a rotation of 90 or 270 degrees the ratio is inverted
        var screenRatio2 = screenRatio
        if (rotation == 90 || rotation == 270) {
            screenRatio2 = screenH / screenW
        }
        // Size of the focus field in the middle of the Screen
        val maxFocusArea = 300.0
        // calculate areas
        focusWidth = (config.softwareZoomFactor() * maxFocusArea / screenRatio2).toInt()
        focusHeight = (config.softwareZoomFactor() * maxFocusArea).toInt()
    }
}

/*
 * Runs a repeating autofocus loop on a legacy Camera around one tapped area. focusAt turns a
 * surface touch into a focus and metering rectangle, applies it to the camera parameters and sets
 * configured; startAutoFocus does nothing until then. Each autoFocus completion arrives in
 * onAutoFocus, which schedules a FocusRetryTask that sleeps 500 ms and calls startAutoFocus again,
 * so focus reruns until cancelFocus or setPaused(true) sets paused. The paused, focusPending and
 * retryTask fields are shared by the camera callback, the retry threads and callers, and they
 * change only in code that holds this instance's lock.
 */
package com.torroren.android.sdk.scan.camera3;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;

import com.torroren.android.util.display.DisplayMetricsHelper;
import com.torroren.android.core.util.log.Logger;
import com.torroren.android.sdk.integration.configs.AvCameraConfig;
import com.torroren.android.sdk.scan.session.legacy.CoreLegacy;
import com.torroren.android.sdk.scan.session.telemetry.TelemetryKey;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Wraps the details of focus arrangement: focus/metering areas and periodic autofocus retries.
 */
public class AutoFocusController implements Camera.AutoFocusCallback {
    private Camera camera;
    /**
     * The retry that is queued or sleeping, or null when there is none; scheduleRetry creates a
     * new task only while this is null.
     */
    private AsyncTask<?, ?, ?> retryTask;
    /**
     * True while autofocus is stopped; cancelFocus sets it, and resume and setPaused(false) clear
     * it.
     */
    private boolean paused;
    /**
     * True from a successful autoFocus call until its onAutoFocus callback, so a second autoFocus
     * is not issued in between.
     */
    private boolean focusPending;

    private List<Camera.Area> focusAreas = null;
    private List<Camera.Area> meteringAreas = null;

    private Camera.Area focusArea;
    private Camera.Area meteringArea;

    private double normalizedX;
    private double normalizedY;
    private double focusCenterX;
    private double focusCenterY;

    private int halfFocusHeight;
    private int halfFocusWidth;

    /**
     * Becomes true at the end of the first focusAt, even if setting the areas failed there.
     */
    private boolean configured = false;

    /**
     * Works out the half-size of the focus rectangle in camera area units: 300 scaled by the
     * software zoom, with the width also divided by the surface aspect ratio.
     */
    public AutoFocusController(Camera camera, AvCameraConfig config, int rotation) {
        this.camera = camera;

        // The surface size is the one that CameraController sets, so this is its
        // height-to-width ratio, inverted at rotation 90 or 270.
        float yCorrectionFactor = DisplayMetricsHelper.getSurfaceHeight() / DisplayMetricsHelper.getSurfaceWidth();
        if (rotation == 90 || rotation == 270) {
            yCorrectionFactor = DisplayMetricsHelper.getSurfaceWidth() / DisplayMetricsHelper.getSurfaceHeight();
        }

        // Example: a 1000 x 2000 surface at rotation 0 and zoom 1 gives a correction of 2, so
        // halfFocusWidth is 150 and halfFocusHeight is 300.
        halfFocusWidth = (int) ((300.0 * config.softwareZoomFactor()) / yCorrectionFactor);
        halfFocusHeight = (int) (300.0 * config.softwareZoomFactor());
    }

    /**
     * The field is set only after the executor accepts the task, so a rejected task leaves it null
     * and a later call can try again.
     */
    private synchronized void scheduleRetry() {
        if (!paused && retryTask == null) {
            AsyncTask<?, ?, ?> retryTask = new FocusRetryTask();
            try {
                //noinspection unchecked
                retryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                this.retryTask = retryTask;
            } catch (RejectedExecutionException e) {
                Logger.error(e.getMessage());
            }
        }
    }

    /**
     * Cancels any queued retry and then starts autofocus at once, instead of waiting out the retry
     * delay.
     */
    synchronized void resume() {
        cancelFocus();
        paused = false;
        startAutoFocus();
    }

    /**
     * x and y are divided by the surface size to give 0..1, and swapped at rotation 90 or 270.
     */
    public void focusAt(float x, float y, int rotation) {
        try {
            if (rotation != 90 && rotation != 270) {
                normalizedX = x / DisplayMetricsHelper.getSurfaceWidth();
                normalizedY = y / DisplayMetricsHelper.getSurfaceHeight();
            } else {
                normalizedY = x / DisplayMetricsHelper.getSurfaceWidth();
                normalizedX = y / DisplayMetricsHelper.getSurfaceHeight();
            }

            // map to the camera area coordinate space (-1000..1000)
            focusCenterX = (2 * (normalizedX - 0.5)) * 1000f;
            focusCenterY = (2 * (normalizedY - 0.5)) * 1000f;

            focusAreas = new ArrayList<>();
            meteringAreas = new ArrayList<>();

            // The centre Y sets the left and right edges and the centre X sets the top and bottom.
            // Example: a 1000 x 2000 surface at rotation 0, touched at (500, 500), gives centres
            // X=0 and Y=-500, so the rect is (-650, -300, -350, 300).
            Rect area = new Rect((int) (focusCenterY - halfFocusWidth), (int) (focusCenterX - halfFocusHeight), (int) (focusCenterY + halfFocusWidth), (int) (focusCenterX + halfFocusHeight));
            // This check only logs, and the rectangle is passed on unchanged.
            if (Math.abs(area.left) > 1000 || Math.abs(area.top) > 1000 || Math.abs(area.right) > 1000 || Math.abs(area.bottom) > 1000) {
                Logger.error("Focus Metering Point is wrong!");
            }

            // 1000 is the highest weight Camera.Area accepts, and the same rectangle serves for
            // both focus and metering.
            focusArea = new Camera.Area(area, 1000);
            meteringArea = new Camera.Area(area, 1000);
            focusAreas.add(focusArea);
            meteringAreas.add(meteringArea);

            Camera.Parameters params = camera.getParameters();

            // Areas are set only when the device reports support for them, and telemetry records
            // the result either way.
            if (params.getMaxNumFocusAreas() > 0) {
                params.setFocusAreas(focusAreas);
                CoreLegacy.telemetryValue(TelemetryKey.A_SUPPORT_CAMERA_FOCUS_AREA.toString(), ":TRUE");
            } else {
                CoreLegacy.telemetryValue(TelemetryKey.A_SUPPORT_CAMERA_FOCUS_AREA.toString(), ":FALSE");
                Logger.debug("no support for setting focus-area");
            }

            if (params.getMaxNumMeteringAreas() > 0) {
                params.setMeteringAreas(meteringAreas);
                CoreLegacy.telemetryValue(TelemetryKey.A_SUPPORT_CAMERA_EXPOSURE_AREA.toString(), ":TRUE");
            } else {
                CoreLegacy.telemetryValue(TelemetryKey.A_SUPPORT_CAMERA_EXPOSURE_AREA.toString(), ":FALSE");
                Logger.debug("no support for setting metering-area");
            }
            // Any failure in this block is logged, and the lines below still mark the controller
            // configured and start autofocus.
            camera.setParameters(params);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        configured = true;
        startAutoFocus();
    }

    /**
     * Pause or resume autofocus.
     *
     * @param pause If true, no messages will be sent to camera. All pending retries will be cancelled.
     *              If false, an autofocus message is scheduled.
     */
    synchronized void setPaused(boolean pause) {
        // Pausing goes only through cancelFocus. Unpausing clears focusPending and queues a retry,
        // so the next autoFocus comes after the 500 ms delay and not at once.
        if (pause) {
            cancelFocus();
        } else {
            paused = false;
            focusPending = false;
            scheduleRetry();
        }
    }

    /**
     * Starts an autofocus run once configured, unless paused or one is already pending.
     */
    synchronized void startAutoFocus() {
        if (configured) {
            // Cleared first because this runs from a finishing FocusRetryTask, and a stale
            // reference would stop scheduleRetry from queueing the next one.
            retryTask = null;
            if (!paused && !focusPending) {
                try {
                    // If this throws, focusPending stays false and a retry is queued, so the loop
                    // carries on.
                    camera.autoFocus(this);
                    focusPending = true;
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                    scheduleRetry();
                }
            }
        }
    }

    void cancelFocus() {
        synchronized (this) {
            // paused is set even before configuration, so later startAutoFocus and scheduleRetry
            // calls stay idle until resume or setPaused(false).
            paused = true;
            if (configured) {
                synchronized (this) {
                    if (retryTask != null) {
                        if (retryTask.getStatus() != AsyncTask.Status.FINISHED) {
                            // cancel(true) interrupts the task's sleep, so the task logs the
                            // interruption and never reaches startAutoFocus.
                            retryTask.cancel(true);
                        }
                        retryTask = null;
                        // focusPending is reset along with the task, so the startAutoFocus in
                        // resume is not held back by it.
                        focusPending = false;
                    }
                }
            }
        }
    }

    @Override
    public synchronized void onAutoFocus(boolean success, Camera camera) {
        // The success flag is ignored: whether focus locked or not, the next run is scheduled 500
        // ms later.
        focusPending = false;
        scheduleRetry();
    }

    private final class FocusRetryTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            try {
                // The wait runs on the thread pool, and startAutoFocus then takes the controller's
                // lock from that background thread.
                Thread.sleep(500);
                startAutoFocus();
            } catch (InterruptedException e) {
                Logger.error(e.getMessage());
            }
            return null;
        }
    }
}

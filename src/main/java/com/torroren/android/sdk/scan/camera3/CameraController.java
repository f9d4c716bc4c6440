/*
 * Shows a legacy Camera preview in a SurfaceView and offers torch, focus, exposure, pause and
 * release through CameraControl. When the surface is created, openCamera picks the camera,
 * attaches the surface, sets orientation and parameters, sizes the view, builds an
 * AutoFocusController, starts the preview and reports the chosen preview size to the
 * CameraDelegate. Preview size, surface size and position, and display orientation are published
 * through DisplayMetricsHelper, where AutoFocusController and PreviewFrameForwarder read them.
 * openCamera and release lock the same instance, so a release cannot interleave with an open in
 * progress.
 */
package com.torroren.android.sdk.scan.camera3;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.torroren.android.util.display.DisplayMetricsHelper;
import com.torroren.android.util.display.DisplayUtils;
import com.torroren.android.core.util.log.Logger;
import com.torroren.android.elsewedy.R;
import com.torroren.android.sdk.integration.configs.AvCameraConfig;
import com.torroren.android.sdk.scan.camera2.CameraControl;
import com.torroren.android.sdk.scan.camera2.CameraDelegate;
import com.torroren.android.sdk.scan.session.legacy.CoreLegacy;
import com.torroren.android.sdk.scan.session.telemetry.TelemetryKey;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public class CameraController implements CameraControl {

    protected Activity activity;

    /**
     * Null until openCamera succeeds and again after release; the public methods check it before
     * using it.
     */
    private Camera camera;
    /**
     * Index of the first camera facing the configured side, or 0 when none matches.
     */
    private int cameraId;

    /**
     * The supported preview size chosen in configureParameters and reported to the listener.
     */
    private Camera.Size previewSize;

    private AvCameraConfig config;

    private PreviewFrameForwarder previewCallback;
    private AutoFocusController focusController;

    private CameraDelegate listener;

    public SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    public CameraController(Activity activity, AvCameraConfig config, CameraDelegate listener) {
        super();

        this.activity = activity;
        this.config = config;
        this.listener = listener;

        surfaceView = new SurfaceView(activity);
        surfaceHolder = surfaceView.getHolder();

        surfaceHolder.addCallback(surfaceCallback);
    }

    /**
     * Only creation is handled: size changes and destruction are ignored, and shutting the camera
     * down is left to release.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            openCamera(CameraController.this);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {}
    };

    /**
     * Static, but locked on the given instance. Any RuntimeException, including a failed
     * Camera.open, or an IOException from setPreviewDisplay ends the setup and is reported through
     * cameraProblemCallback instead of being thrown.
     */
    static void openCamera(CameraController instance) {
        synchronized (instance) {
            try {
                int cameraCount = Camera.getNumberOfCameras();
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

                int cameraSide = (instance.config.facing() == AvCameraConfig.CameraFacing.FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);

                // The first matching camera wins, and cameraId stays 0 when none matches.
                for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
                    Camera.getCameraInfo(camIdx, cameraInfo);
                    if (cameraInfo.facing == cameraSide) {
                        instance.cameraId = camIdx;
                        break;
                    }
                }

                // A camera opened earlier is kept. The front side opens the matched index, while
                // the back side uses Camera.open(), which opens the first back-facing camera.
                if (instance.camera == null && cameraSide == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    instance.camera = Camera.open(instance.cameraId);
                } else if (instance.camera == null) {
                    instance.camera = Camera.open();
                }

                instance.camera.setPreviewDisplay(instance.surfaceHolder);

                // Order matters: updatePreviewLayout stores the surface size that the
                // AutoFocusController constructor reads, and configureParameters sets previewSize,
                // which the listener call below uses.
                instance.updateDisplayOrientation();
                instance.configureParameters();
                instance.updatePreviewLayout();

                instance.focusController = new AutoFocusController(instance.camera, instance.config, DisplayUtils.getRotation(instance.activity));

                instance.camera.startPreview();

                instance.listener.cameraStartedCallback(instance.previewSize.width, instance.previewSize.height);

            } catch (RuntimeException e) {
                Logger.error("Runtime problem when opening camera", e);
                instance.listener.cameraProblemCallback("Runtime error when opening camera.");
            } catch (IOException e) {
                Logger.error(e.getMessage());
                instance.listener.cameraProblemCallback("Runtime error when opening camera.");
            }
        }
    }

    private void configureParameters() {
        if (camera == null) {
            Logger.debug("No camera to configure");
            return;
        }

        Camera.Parameters params = camera.getParameters();

        // Antibanding preference is off first, then 60 Hz, then 50 Hz; nothing is set when none of
        // them is supported.
        String antibanding = selectSupportedValue(params.getSupportedAntibanding(), Camera.Parameters.ANTIBANDING_OFF, Camera.Parameters.ANTIBANDING_60HZ, Camera.Parameters.ANTIBANDING_50HZ);
        if (antibanding != null) {
            params.setAntibanding(antibanding);
        }

        List<Camera.Size> sizes = params.getSupportedPreviewSizes();

        // Whether widths or heights are compared is decided from the first listed size only.
        boolean isWider = (sizes.get(0).width > sizes.get(0).height);
        int index = 0;
        int bestDiff = (isWider ? Math.abs(sizes.get(0).width - 1900) : Math.abs(sizes.get(0).height - 1900));

        // Picks the size whose compared side is nearest 1900 and keeps the earlier one on ties.
        // For widths 1280, 1920 and 2560 the differences are 620, 20 and 660, so 1920 wins.
        for (int i = 0; i < sizes.size(); i++) {
            int diff = (isWider ? Math.abs(sizes.get(i).width - 1900) : Math.abs(sizes.get(i).height - 1900));
            if (diff < bestDiff) {
                index = i;
                bestDiff = diff;
            }
        }

        Camera.Size bestSize = sizes.get(index);

        // The size is stored in DisplayMetricsHelper and then read back for setPreviewSize, so the
        // camera and the frame forwarder use one value.
        DisplayMetricsHelper.setCameraPreviewWidth(bestSize.width);
        DisplayMetricsHelper.setCameraPreviewHeight(bestSize.height);

        previewSize = bestSize;
        params.setPreviewSize((int) DisplayMetricsHelper.getCameraPreviewWidth(), (int) DisplayMetricsHelper.getCameraPreviewHeight());

        CoreLegacy.telemetryValue(TelemetryKey.A_PREVIEW_SIZE.toString(), previewSize.width + ", " + previewSize.height);

        // The first supported mode in this order wins; with none, the mode is left as it is and
        // telemetry receives null.
        String focus = selectSupportedValue(
                params.getSupportedFocusModes(),
                Camera.Parameters.FOCUS_MODE_AUTO,
                Camera.Parameters.FOCUS_MODE_MACRO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                Camera.Parameters.FOCUS_MODE_EDOF,
                Camera.Parameters.FOCUS_MODE_EDOF);
        if (focus != null) {
            params.setFocusMode(focus);
        }
        CoreLegacy.telemetryValue(TelemetryKey.A_USED_CAMERA_FOCUS_MODE.toString(), focus);

        List<int[]> ranges = params.getSupportedPreviewFpsRange();
        int max = ranges.get(0)[0];
        int index2 = 0;
        // Keeps the range with the highest minimum fps, and because of <= the last of several
        // equal minima wins. For [7000,30000], [30000,30000] and [15000,30000] the second is
        // chosen.
        for (int k = 0; k < ranges.size(); k++) {
            if (max <= ranges.get(k)[0]) {
                max = ranges.get(k)[0];
                index2 = k;
            }
        }

        params.setPreviewFpsRange(ranges.get(index2)[0], ranges.get(index2)[1]);

        if (params.isAutoExposureLockSupported()) {
            params.setAutoExposureLock(false);
        }

        String paramString = params.flatten();
        CoreLegacy.telemetryValue(TelemetryKey.A_ALL_CAMERA_CONFIGS.toString(), paramString);

        // All parameters are applied in one call, and the frame callback is attached only after
        // that.
        camera.setParameters(params);

        previewCallback = new PreviewFrameForwarder(listener);
        camera.setPreviewCallback(previewCallback);
    }

    /**
     * Returns the first candidate found in supportedValues, or null when the list is null or holds
     * none of them.
     */
    private String selectSupportedValue(Collection<String> supportedValues, String... candidates) {
        if (supportedValues != null) {
            for (String value : candidates) {
                if (supportedValues.contains(value)) {
                    return value;
                }
            }
        }
        return null;
    }

    private void updateDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int orientation = DisplayUtils.getRotation(activity);

        int result;
        // Example: a back camera mounted at 90 gives 90 at rotation 0 and 0 at rotation 90. A
        // front camera at 270 with rotation 0 gives 270, then 360 - 270 = 90 to undo the
        // mirroring.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + orientation) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - orientation + 360) % 360;
        }
        camera.setDisplayOrientation(result);

        DisplayMetricsHelper.displayOrientation = result;
    }

    /**
     * Scales the surface to cover the screen at the software zoom while keeping the preview ratio.
     * The surface size fields receive the scaled surface size, which AutoFocusController uses to
     * normalize touches.
     */
    private void updatePreviewLayout() {
        float previewRatio = DisplayMetricsHelper.getHeightForRotation(DisplayUtils.getRotation(activity)) / DisplayMetricsHelper.getWidthForRotation(DisplayUtils.getRotation(activity));

        float screenRatio = DisplayUtils.getScreenWidth(activity) / DisplayUtils.getScreenHeight(activity);

        FrameLayout.LayoutParams surfaceViewParams;
        // When the preview's ratio is at least the screen's, the height is filled and the width
        // overflows; otherwise the width is filled and the height overflows.
        if (previewRatio >= screenRatio) {
            int scaledHeight = (int) ((DisplayUtils.getScreenHeight(activity) * config.softwareZoomFactor()));
            float scaledWidth = scaledHeight * previewRatio;
            surfaceViewParams = new FrameLayout.LayoutParams((int) scaledWidth, scaledHeight);

            DisplayMetricsHelper.setSurfaceWidth(scaledWidth);
            DisplayMetricsHelper.setSurfaceHeight(scaledHeight);
        } else {
            int scaledWidth = (int) (DisplayUtils.getScreenWidth(activity) * config.softwareZoomFactor());
            float scaledHeight = scaledWidth / previewRatio;
            surfaceViewParams = new FrameLayout.LayoutParams(scaledWidth, (int) scaledHeight);

            DisplayMetricsHelper.setSurfaceWidth(scaledWidth);
            DisplayMetricsHelper.setSurfaceHeight(scaledHeight);
        }

        surfaceView.setLayoutParams(surfaceViewParams);

        // Only an overflow is shifted: a negative offset moves the surface by half the excess,
        // with the sign flipped in right-to-left layouts. A surface that fits keeps whatever
        // translation it had.
        float leftOffset = (DisplayUtils.getScreenWidth(activity) - DisplayMetricsHelper.getSurfaceWidth()) / 2;

        if (leftOffset < 0) {
            if (activity.getResources().getBoolean(R.bool.is_right_to_left)) {
                surfaceView.setTranslationX(-leftOffset);
            } else {
                surfaceView.setTranslationX(leftOffset);
            }
        }

        float topOffset = (DisplayUtils.getScreenHeight(activity) - DisplayMetricsHelper.getSurfaceHeight()) / 2;
        if (topOffset < 0) {
            surfaceView.setTranslationY(topOffset);
        }

        // getX and getY include the translations just set, so the stored position includes the
        // shift.
        DisplayMetricsHelper.setSurfaceX(surfaceView.getX());
        DisplayMetricsHelper.setSurfaceY(surfaceView.getY());
    }

    @Override
    public void setTorch(boolean on) {
        try {
            // Flash counts as present only if a camera is open, it reports a flash mode, and its
            // supported modes are more than just off.
            boolean hasFlash = false;
            if (camera != null) {
                Camera.Parameters params = camera.getParameters();

                if (params.getFlashMode() != null) {
                    List<String> supportedFlashModes = params.getSupportedFlashModes();
                    hasFlash = supportedFlashModes != null
                            && !supportedFlashModes.isEmpty()
                            && !(supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF));
                }
            }

            if (!hasFlash) {
                return;
            }

            // The parameters are read again before switching, and any failure is logged, not
            // thrown.
            Camera.Parameters params = camera.getParameters();

            if (on) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            camera.setParameters(params);

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public View getView() {
        return surfaceView;
    }

    @Override
    public void pause() {
        // Only autofocus is paused here; the preview is not stopped.
        if (focusController != null) {
            focusController.setPaused(true);
        }
    }

    @Override
    public synchronized void release() {
        if (focusController != null) {
            focusController.cancelFocus();
        }

        // Also when the surface was not created yet, so no camera opens after release.
        if (surfaceHolder != null && surfaceCallback != null) {
            surfaceHolder.removeCallback(surfaceCallback);
        }

        if (camera != null) {
            // The frame callback is removed before release, so PreviewFrameForwarder receives no
            // more frames.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    public void focusAt(float x, float y) {
        // Does nothing until openCamera has created both the camera and the focus controller.
        if (focusController != null && camera != null) {
            // update focus-area and metering-area
            try {
                focusController.focusAt(x, y, DisplayUtils.getRotation(activity));
            } catch (RuntimeException e) {
                Logger.error("Problem with set Focus Metering area", e);
            }
        }
    }

    @Override
    public void tapToFocus() {
        if (focusController != null && camera != null) {
            // restart autofocus
            try {
                // resume restarts autofocus at once, using the areas set by the last focusAt.
                focusController.resume();
            } catch (RuntimeException e) {
                Logger.error("Problem with tapToFocus", e);
            }
        }
    }

    @Override
    public void setExposure(double exposureFactor) {
        if (camera == null) {
            return;
        }

        try {
            Camera.Parameters params = camera.getParameters();
            int oldExposureCompensation = params.getExposureCompensation();
            int minExposure = params.getMinExposureCompensation();
            int maxExposure = params.getMaxExposureCompensation();

            // When both bounds are zero the camera offers no exposure compensation, so nothing is
            // changed.
            if (minExposure != 0 || maxExposure != 0) {
                // A non-negative factor scales the minimum and a negative one the maximum; the
                // value is then clamped and truncated toward zero. With a range of -12..12, 0.5
                // gives -6, -0.5 gives 6, and 2 gives -24, clamped to -12.
                float v = (float) (exposureFactor >= 0 ? minExposure * exposureFactor : maxExposure * -1 * exposureFactor);
                v = v >= maxExposure ? maxExposure : (v <= minExposure ? minExposure : v);

                int newExposureCompensation = (int) v;
                // Parameters are written only when the step changes, which also keeps telemetry to
                // actual changes.
                if (oldExposureCompensation != newExposureCompensation) {
                    CoreLegacy.telemetryValue(TelemetryKey.A_EXPOSURE_MANUAL_SET.toString(), String.valueOf(newExposureCompensation));
                    params.setExposureCompensation(newExposureCompensation);
                    camera.setParameters(params);
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

    }
}

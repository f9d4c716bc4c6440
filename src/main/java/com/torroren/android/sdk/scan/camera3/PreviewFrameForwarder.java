/*
 * Passes each legacy camera preview frame to the CameraDelegate as NV21 bytes, along with the
 * preview width and height chosen in CameraController.
 */
package com.torroren.android.sdk.scan.camera3;

import android.hardware.Camera;

import com.torroren.android.util.display.DisplayMetricsHelper;
import com.torroren.android.sdk.scan.camera2.CameraDelegate;
import com.torroren.avcore.legacy.CoreLegacy;

public class PreviewFrameForwarder implements Camera.PreviewCallback {

    private CameraDelegate listener;

    public PreviewFrameForwarder(CameraDelegate listener) {
        this.listener = listener;
    }

    /**
     * Callback implementation. See {@link Camera.PreviewCallback#onPreviewFrame(byte[], Camera)}
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The dimensions come from DisplayMetricsHelper, so they match what configureParameters
        // stored.
        listener.cameraFrameCallback(data, CoreLegacy.FrameEncoding.NV21, (int) DisplayMetricsHelper.getCameraPreviewWidth(), (int) DisplayMetricsHelper.getCameraPreviewHeight());
    }

}

package com.torroren.android.sdk.scan.camera2;

import com.torroren.avcore.legacy.CoreLegacy;

/**
 * Receives the camera's frames and its start and failure.
 */
public interface CameraDelegate {

    void cameraFrameCallback(byte[] data, CoreLegacy.FrameEncoding encoding, int width, int height);

    void cameraStartedCallback(int previewWidth, int previewHeight);

    void cameraProblemCallback(String message);
}

package com.torroren.android.sdk.scan.camera2;

import android.view.View;

/**
 * A camera with a preview view, torch, focus and exposure control.
 */
public interface CameraControl {

    void setTorch(boolean on);

    View getView();

    void pause();

    void release();

    void focusAt(float x, float y);

    void tapToFocus();

    void setExposure(double exposureFactor);
}

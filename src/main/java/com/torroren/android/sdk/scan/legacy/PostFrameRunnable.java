/*
 * Carries one camera frame with its encoding and size until it runs. It then reads the current
 * viewport through the callback's fragment and posts the frame to the core control together with
 * the fragment's torch state.
 */
package com.torroren.android.sdk.scan.legacy;

import com.torroren.avcore.legacy.CoreLegacy;

/**
 * Hands a camera frame to the core, as long as the viewfinder has a viewport.
 */
public final class PostFrameRunnable implements Runnable {
    public final ScanFragmentTemplateLegacy.FrameCallback callback;
    public final CoreLegacy.FrameEncoding frameEncoding;
    public final byte[] data;
    public final int width;
    public final int height;

    public PostFrameRunnable(ScanFragmentTemplateLegacy.FrameCallback callback, CoreLegacy.FrameEncoding frameEncoding, byte[] data, int width, int height) {
        this.callback = callback;
        this.frameEncoding = frameEncoding;
        this.data = data;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        CoreLegacy.Viewport viewport = this.callback.fragment.viewfinderLegacy.getViewport();
        // The viewport is read when the task runs, not when it is built, so it reflects the
        // viewfinder at that moment; a null viewport drops the frame without posting it.
        if (viewport != null) {
            ScanFragmentTemplateLegacy fragment = this.callback.fragment;
            fragment.coreControlLegacy.postFrame(this.frameEncoding, this.data, this.width, this.height, viewport,
                    fragment.isTorchOn);
        }
    }
}

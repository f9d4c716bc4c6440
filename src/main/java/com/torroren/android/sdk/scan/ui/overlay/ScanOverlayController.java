/*
 * Creates the scan frame view once, sizes it from the screen and plays its entry animation. When
 * the animation finishes, it updates the focus area, stores the resulting viewport and notifies
 * the fragment. createOverlay must be called before startAnimation, which uses the overlay without
 * a null check. getViewport returns null until the first animation has ended.
 */
package com.torroren.android.sdk.scan.ui.overlay;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.widget.RelativeLayout;

import com.torroren.android.sdk.integration.configs.AvCameraConfig;
import com.torroren.android.sdk.scan.legacy.ScanFragmentTemplateLegacy;
import com.torroren.android.util.display.DisplayUtils;
import com.torroren.avcore.legacy.CoreLegacy;

import java.util.Objects;

public class ScanOverlayController {

    /**
     * Set only in the animation end callback.
     */
    protected CoreLegacy.Viewport viewport;
    protected ScanFrameView overlay;

    /**
     * Constructs the scan frame overlay, positioned from the provided layout
     *
     * @param cameraConfig defines the used camera
     */
    public void createOverlay(Activity activity, RelativeLayout layout, AvCameraConfig cameraConfig) {
        // Portrait defaults: a 1080 px wide screen gives size 720 and centre x 540, and the
        // vertical centre is half the layout's y position.
        float size = DisplayUtils.getScreenWidth(activity) / 1.5F;
        float centerX = DisplayUtils.getScreenWidth(activity) / 2F;
        float centerY = layout.getY() / 2F;

        int rotation = DisplayUtils.getDisplayRotation(activity);
        // At rotation 90 or 270 the size and vertical centre come from the screen height instead.
        if (rotation == 90 || rotation == 270) {
            size = DisplayUtils.getScreenHeight(activity) / 1.5F;
            centerX = layout.getX() / 2F;
            centerY = DisplayUtils.getScreenHeight(activity) / 2F;
        }

        // Only the first call builds the view; later calls keep it, and the values computed above
        // are dropped.
        if (overlay == null) {
            overlay = new ScanFrameView(activity, cameraConfig, centerX, centerY, size);
        }
    }

    public void releaseOverlay() {
        if (overlay != null)
        {
            Objects.requireNonNull(overlay);
        }
    }

    public ScanFrameView getOverlay() {
        return overlay;
    }

    public CoreLegacy.Viewport getViewport() {
        return viewport;
    }

    public void startAnimation(final ScanFragmentTemplateLegacy fragment) {
        // Both axes go from 0.1 to 1.2 to 1.0 over 500 ms, a brief overshoot before settling. Only
        // the Y animator has a listener, so the end work runs once.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(overlay, "scaleX", 0.1f, 1.2f, 1.0f);
        scaleX.setDuration(500);
        scaleX.start();
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(overlay, "scaleY", 0.1f, 1.2f, 1.0f);
        scaleY.setDuration(500);
        scaleY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Focus is updated first because computeViewport reads the values it stores.
                overlay.updateFocusArea(fragment.cameraControlLegacy);
                viewport = overlay.computeViewport();
                fragment.initBracketAnimationFinished();
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        scaleY.start();
    }
}

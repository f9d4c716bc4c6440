/*
 * Draws the rounded, semi-transparent square frame of the scan overlay and turns its position into
 * the focus and viewport values the camera pipeline uses. The constructor places the view from a
 * centre point and a size. updateFocusArea writes a focus square 1.5 times the frame into shared
 * DisplayMetricsHelper state and asks the camera to focus at the frame centre. computeViewport
 * reads that state back, clamps it and swaps axes for rotation, so it depends on updateFocusArea
 * having run first.
 */
package com.torroren.android.sdk.scan.ui.overlay;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.torroren.android.elsewedy.R;
import com.torroren.android.sdk.integration.configs.AvCameraConfig;
import com.torroren.android.sdk.scan.camera.camera2.CameraController;
import com.torroren.android.sdk.scan.session.telemetry.TelemetryKey;
import com.torroren.android.util.display.DisplayMetricsHelper;
import com.torroren.android.util.display.DisplayUtils;
import com.torroren.avcore.legacy.CoreLegacy;

public class ScanFrameView extends View {

    private Activity activity;
    public float size;
    /**
     * posX and posY hold the frame's top-left corner, not its centre.
     */
    public float posX;
    public float posY;
    private AvCameraConfig cameraConfig;

    private int strokeWidth;


    public ScanFrameView(Activity act, AvCameraConfig config, float centerX, float centerY, float frameSize) {
        super(act);
        activity = act;
        cameraConfig = config;

        size = frameSize;
        // Converts the centre to the top-left corner: centre (540, 960) with size 720 gives posX
        // 180 and posY 600.
        posX = centerX - size/2;
        posY = centerY - size/2;

        // The stroke scales with the frame: size 720 gives a 10 px stroke, and frames under 72 px
        // get a 0 px stroke from the int cast.
        strokeWidth = (int) (size / 72F);
        GradientDrawable background = new GradientDrawable();
        // The fill is fully transparent, so only the stroke shows.
        background.setColor(Color.TRANSPARENT);
        background.setCornerRadius(60F);
        background.setStroke(strokeWidth, Color.parseColor("#88FFFFFF"));
        this.setBackground(background);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams((int) size, (int) size);
        this.setLayoutParams(lp);

        // In right-to-left layouts the horizontal offset is negated.
        if (getContext().getResources().getBoolean(R.bool.is_right_to_left)) {
            this.setX(-posX);
        } else {
            this.setX(posX);
        }
        this.setY(posY);
    }

    /**
     * Computes the viewport offset and size from the current focus area
     * @return Viewport
     */
    public CoreLegacy.Viewport computeViewport() {
        // All four values come from static DisplayMetricsHelper state written by updateFocusArea,
        // so that method must run first.
        float width = (float) DisplayMetricsHelper.getScaleX();
        float height = (float) DisplayMetricsHelper.getScaleY();
        float x = (float) DisplayMetricsHelper.getRatioY();
        float y = (float) DisplayMetricsHelper.getRatioX();

        // ensure we stay within device limits
        y = y < 0 ? 0 : y;
        // After clamping, each origin is at least 0 and origin plus extent is at most 1: y 0.8
        // with height 0.3 becomes height 0.2.
        height = y+height > 1 ? 1 - y : height;
        x = x < 0 ? 0 : x;
        width = x+width > 1 ? 1 - x : width;

        // flip width and height if needed for matching device rotation
        CoreLegacy.Viewport viewport = new CoreLegacy.Viewport();

        int rotation = DisplayUtils.getDisplayRotation(activity);
        // At rotation 90 or 270 the axes swap, so width/height and x/y are exchanged.
        if (rotation == 90 || rotation == 270) {
            viewport.width = height;
            viewport.height = width;
            viewport.x = y;
            viewport.y = x;
        } else {
            viewport.width = width;
            viewport.height = height;
            viewport.x = x;
            viewport.y = y;
        }

        // Each call emits a first-frame telemetry event and logs the final viewport values as
        // text.
        com.torroren.android.sdk.scan.session.legacy.CoreLegacy.telemetryEvent(TelemetryKey.A_FIRST_FRAME_CALLBACK.toString());
        com.torroren.android.sdk.scan.session.legacy.CoreLegacy.telemetryValue(TelemetryKey.A_VIEW_PORT.toString(),
                "x=" + viewport.x + " y=" + viewport.y + " height=" + viewport.height + " width=" + viewport.width);

        return viewport;
    }

    /**
     * Stores the focus square for computeViewport to read; a null controller still updates the
     * stored area but skips focusing.
     */
    public void updateFocusArea(final CameraController cameraControl) {
        // the focus area is 1.5 times the frame size, centred on the frame
        float focusSize = (float) (size*1.5);
        // Frame size 720 gives a 1080 square, so w and h are always equal.
        float w = focusSize;
        float h = focusSize;

        // x and y are the frame centre, shifted by the absolute surface position.
        float x = posX + Math.abs(DisplayMetricsHelper.getSurfaceX()) + size/2;
        float y = posY + Math.abs(DisplayMetricsHelper.getSurfaceY()) + size/2;

        // Rotation 270 and the front camera take the inverted branch, where ratio Y is measured
        // from the bottom: surface height 1920, y 1000 and h 1080 give 1920 - 1540 = 380.
        if (DisplayMetricsHelper.displayOrientation == 270 || cameraConfig.facing() == AvCameraConfig.CameraFacing.FRONT) {
            // vertical axis is inverted here
            DisplayMetricsHelper.setRatioX(x - w/2);
            DisplayMetricsHelper.setRatioY(DisplayMetricsHelper.getSurfaceHeight() - (h/2 + y));
            DisplayMetricsHelper.setScaleY(w);
            DisplayMetricsHelper.setScaleX(h);
        } else {
            // Otherwise the ratios are the top-left corner of the focus square around the frame
            // centre.
            DisplayMetricsHelper.setRatioX(x - w/2);
            DisplayMetricsHelper.setRatioY(y - h/2);
            DisplayMetricsHelper.setScaleY(w);
            DisplayMetricsHelper.setScaleX(h);
        }

        if (cameraControl != null) cameraControl.focus(x, y);
    }
}

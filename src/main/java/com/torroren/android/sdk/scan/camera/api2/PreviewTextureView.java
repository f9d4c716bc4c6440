package com.torroren.android.sdk.scan.camera.api2;

import android.content.Context;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.torroren.android.util.display.DisplayUtils;
import com.torroren.android.sdk.integration.configs.AvCameraConfig;

public class PreviewTextureView extends TextureView {

    float scaledWidth = 0f;
    float scaledHeight = 0f;

    private Context context;

    private AvCameraConfig config;

    public PreviewTextureView(Context context, AvCameraConfig config) {
        super(context);

        this.context = context;
        this.config = config;

    }

    /**
     * Sizes the view so the preview keeps its aspect ratio and covers the screen, scaled by the
     * software zoom, then shifts it if it overflows. Rotations 90 and 270 use width/height; the
     * others use height/width.
     */
    public void layoutForPreviewSize(int width, int height) {
        float previewRatio;
        if (DisplayUtils.getRotation(context) == 90 || DisplayUtils.getRotation(context) == 270) {
            previewRatio = (float) width / height;
        } else {
            previewRatio = (float) height / width;
        }

        // set scale of preview
        float screenRatio = DisplayUtils.getScreenWidth(context) / DisplayUtils.getScreenHeight(context);
        // One side is fitted to the screen times the zoom and the other follows the ratio. For
        // example, height 2000 at zoom 1.0 and ratio 0.75 gives width 1500.
        if (previewRatio >= screenRatio) {
            scaledHeight = (float) (DisplayUtils.getScreenHeight(context) * config.softwareZoomFactor());
            scaledWidth = scaledHeight * previewRatio;
        } else {
            scaledWidth = (float) (DisplayUtils.getScreenWidth(context) * config.softwareZoomFactor());
            scaledHeight = scaledWidth / previewRatio;
        }

        // set preview scale
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (scaledWidth), (int) (scaledHeight));
        setLayoutParams(layoutParams);

        float topOffset = (DisplayUtils.getScreenHeight(context) - scaledHeight) / 2;
        // This is a quarter of 65% of the screen height, so 325 px on a 2000 px screen. It is
        // applied only when the view is taller than the screen.
        float focusTopOffset = (float) ((DisplayUtils.getScreenHeight(context) * 0.65) / 4.0);
        if (topOffset < 0) {
            setTranslationY(topOffset - focusTopOffset);
        } else {
            setTranslationY(0);
        }
        // A view that fits is not shifted, so an earlier layout's shift is undone.
        float leftOffset = (DisplayUtils.getScreenWidth(context) - scaledWidth) /2;
        if (leftOffset < 0) {
            setTranslationX(leftOffset);
        } else {
            setTranslationX(0);
        }
        requestLayout();
        
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}

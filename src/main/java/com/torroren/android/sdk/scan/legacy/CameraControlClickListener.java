/*
 * Turns every click on the view it is attached to into a tap on the fragment's camera control,
 * ignoring the clicked view.
 */
package com.torroren.android.sdk.scan.legacy;

import android.view.View;

public final class CameraControlClickListener implements View.OnClickListener {
    public final ScanFragmentTemplateLegacy fragment;

    public CameraControlClickListener(ScanFragmentTemplateLegacy fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.cameraControlLegacy.handleTap();
    }
}

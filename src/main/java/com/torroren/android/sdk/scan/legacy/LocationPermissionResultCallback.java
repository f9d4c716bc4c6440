/*
 * Receives the outcome of the location permission request and, only on refusal, records the denial
 * in SDK settings built from the fragment's context; a grant leaves the settings unchanged.
 */
package com.torroren.android.sdk.scan.legacy;

import androidx.activity.result.ActivityResultCallback;

import com.torroren.android.sdk.commons.settings.AvSdkSettings;

public final class LocationPermissionResultCallback implements ActivityResultCallback<Boolean> {
    public final ScanFragmentTemplateLegacy fragment;

    public LocationPermissionResultCallback(ScanFragmentTemplateLegacy fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onActivityResult(Boolean granted) {
        if (!granted) {
            new AvSdkSettings(this.fragment.getContext()).setLocationPermissionDenied(true);
        }
    }
}

package com.torroren.android.sdk.scan.legacy;

import com.torroren.android.sdk.commons.settings.AvSdkSettings;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DenyLocationAction implements Function0 {
    public final ScanFragmentTemplateLegacy fragment;
    public final AvSdkSettings settings;

    public DenyLocationAction(ScanFragmentTemplateLegacy fragment, AvSdkSettings settings) {
        this.fragment = fragment;
        this.settings = settings;
    }

    @Override
    public final Object invoke() {
        // The denial is saved before the scan service starts, so scanning proceeds even though
        // location access was refused. The start goes past startScanService, which the intro
        // variant overrides with an empty method.
        settings.setLocationPermissionDenied(true);
        fragment.startScanServiceInternal();
        return Unit.INSTANCE;
    }
}

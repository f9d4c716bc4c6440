/*
 * Builds an intent for the system application-details screen and starts it from the fragment's
 * activity. The screen is chosen by a package URI made from that activity's package name, and the
 * action returns Unit so it can serve as a Function0 callback.
 */
package com.torroren.android.sdk.scan.legacy;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Opens the system settings page of this app.
 */
public final class OpenAppSettingsAction implements Function0<Unit> {
    public final ScanFragmentTemplateLegacy fragment;

    public OpenAppSettingsAction(ScanFragmentTemplateLegacy fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Unit invoke() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Uri.fromParts with the package scheme and a null fragment yields a URI of the form
        // package:<name>, which is the form this settings screen expects.
        intent.setData(Uri.fromParts("package", this.fragment.getActivity().getPackageName(), null));
        this.fragment.getActivity().startActivity(intent);
        return Unit.INSTANCE;
    }
}

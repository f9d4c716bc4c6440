package com.torroren.android.sdk.integration.views.scan.legacy;

import android.content.Context;

import com.torroren.android.sdk.integration.IAvFlowDelegate;
import com.torroren.android.sdk.integration.configs.AvBranding;
import com.torroren.android.sdk.integration.configs.AvScanConfig;
import com.torroren.android.sdk.scan.legacy.ScanFragmentLegacy;
import com.torroren.android.ui.scan.IntroScanFragment;

/**
 * The legacy scan screen for an integrating app; its activity must implement IAvFlowDelegate.
 */
public class AvScanFragmentLegacy extends ScanFragmentLegacy {

    /** The scan screen with the given branding and scan config, built with its view binding. */
    public static ScanFragmentLegacy newInstance(AvBranding branding, AvScanConfig scanConfig) {
        return IntroScanFragment.newInstance(branding, scanConfig);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the delegate is rejected as soon as it attaches.
            flowDelegate = (IAvFlowDelegate) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity() + " must implement IAvFlowDelegate");
        }
    }
}

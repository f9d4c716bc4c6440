/*
 * Holds a scan result until the finish callback fires, then reports it to the fragment's flow
 * delegate as a completed scan. Both the fragment and the result are fixed when the callback is
 * constructed.
 */
package com.torroren.android.sdk.scan.legacy;

import com.torroren.android.sdk.commons.callbacks.FinishCallback;
import com.torroren.android.sdk.integration.dtos.AvScanResult;

public final class FinishWithResult implements FinishCallback {
    public final ScanFragmentTemplateLegacy fragment;
    public final AvScanResult scanResult;

    public FinishWithResult(ScanFragmentTemplateLegacy fragment, AvScanResult scanResult) {
        this.fragment = fragment;
        this.scanResult = scanResult;
    }

    @Override
    public final void onFinished() {
        fragment.flowDelegate.avScanDidCompleteWithResult(scanResult);
    }
}

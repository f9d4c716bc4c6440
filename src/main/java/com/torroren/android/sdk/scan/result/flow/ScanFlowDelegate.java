package com.torroren.android.sdk.scan.result.flow;

import com.torroren.android.sdk.integration.dtos.AvScanResult;
import com.torroren.avcore.legacy.dtos.StateLegacy;

/**
 * What the legacy core delegate reports to the scan screen. Calls come on the core's thread.
 */
public interface ScanFlowDelegate {

    void findingLabel();

    void authenticating(String slid);

    void authenticationCompleted(AvScanResult scanResult);

    void connectionFailure();

    void showUpdateRequired();

    void showUnexpectedError(String errorLog, boolean flag);

    void networkBusyStateChanged(boolean isBusy, StateLegacy currentCoreState);

    void labelDetected();

    void showUsabilityId();
}

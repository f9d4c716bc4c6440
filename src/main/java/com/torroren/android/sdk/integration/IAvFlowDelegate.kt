package com.torroren.android.sdk.integration

import com.torroren.android.sdk.integration.dtos.AvScanResult
import java.net.URL

/**
 * Callbacks from the scan flow. Only avScanDidCompleteWithResult and avUnrecoverableError must be
 * implemented; the other methods default to doing nothing.
 */
interface IAvFlowDelegate {

    /**
     * Reason passed to avUnrecoverableError, together with an optional custom error URL that
     * defaults to null.
     */
    enum class AvScanError {
        UNKNOWN,
        CAMERA_UNAVAILABLE,
        OUTDATED,
        POLICY_VIOLATION
    }

    enum class AvScanCampaignAction {
        UNDEFINED,
        SKIP,
        IN_APP_BROWSER
    }

    enum class AvScanResultAction {
        UNDEFINED,
        SKIP,
        STATIC,
        URL
    }

    /**
     * Call when the flow changes to the scanning state.
     */
    fun avReadyToScan() {}

    /**
     * Call when a scan was successfully completed.
     *
     * @param[avScanResult] Result of the scan.
     */
    fun avScanDidCompleteWithResult(avScanResult: AvScanResult)

    /**
     * Call when there is a scanning-label known.
     *
     * @param[SLID] Scanning-label ID.
     */
    fun avScanningLabel(SLID: String) {}

    /**
     * Call when a scan could not be completed because of an error.
     *
     * @param[avScanError] Error of the scan.
     * @param[errorUrl] Custom error url of the scan.
     */
    fun avUnrecoverableError(avScanError: AvScanError, errorUrl: URL? = null)



}

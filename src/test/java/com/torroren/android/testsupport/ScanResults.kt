package com.torroren.android.testsupport

import com.torroren.android.sdk.integration.IAvFlowDelegate
import com.torroren.android.sdk.integration.dtos.AvScanResult
import com.torroren.avcore.dtos.AuthenticationResult

/** A scan result as the scan flow hands it to the launcher activity. */
fun result(
    authenticationResult: AuthenticationResult,
    campaignUrl: String? = null,
    sessionId: String = "session-1",
    incidentSections: List<com.torroren.avas.dtos.IncidentSection>? = null
) = AvScanResult(
    authenticationResult == AuthenticationResult.AUTHENTIC, sessionId, "slid-1", null, null, null,
    authenticationResult, null, IAvFlowDelegate.AvScanResultAction.UNDEFINED, null,
    IAvFlowDelegate.AvScanCampaignAction.IN_APP_BROWSER, campaignUrl, incidentSections
)

package com.torroren.android.testsupport

import com.torroren.android.sdk.brand.views.incident.IncidentReportFragment
import com.torroren.android.sdk.integration.dtos.AvScanResult
import com.torroren.android.sdk.scan.ScanActivity
import com.torroren.avcore.dtos.AuthenticationResult
import com.torroren.android.sdk.integration.IAvFlowDelegate

/**
 * The SDK's integration activity as an integrator hosts it, recording what the screens ask of
 * their host; "scan again" is recorded instead of starting the camera.
 */
class RecordingScanActivity : ScanActivity() {
    var scanRequests = 0
    var guideRequests = 0
    var contactUsRequests = 0
    val incidentRequests = mutableListOf<AvScanResult>()
    /** When set, an incident request opens the brand app's incident form, as the launcher activity does. */
    var openIncidentForm = false

    override fun avOpenScanFragment() {
        scanRequests++
    }

    override fun avGuideRequest() {
        guideRequests++
    }

    override fun avContactUsRequest() {
        contactUsRequests++
    }

    override fun avIncidentRequest(avScanResult: AvScanResult) {
        incidentRequests += avScanResult
        if (openIncidentForm) openFragment(IncidentReportFragment(avScanResult))
    }

    /** The screen on top of the content frame. */
    val shown get() = supportFragmentManager.findFragmentById(com.torroren.android.elsewedy.R.id.content_frame)

    companion object {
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
    }
}

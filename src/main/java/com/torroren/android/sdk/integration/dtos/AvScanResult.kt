package com.torroren.android.sdk.integration.dtos

import com.torroren.android.sdk.integration.IAvFlowDelegate
import com.torroren.avas.dtos.IncidentSection
import com.torroren.avcore.dtos.AuthenticationResult
import com.torroren.avcore.legacy.CoreLegacy
import java.io.Serializable

/**
 * A result that is returned after an attempt to scan an AV marking (or a QR-Code).
 */
data class AvScanResult(

    /**
     * A boolean flag that indicates if the marking/QR-Code is authentic.
     */
    val isAuthentic: Boolean,

    /**
     * The ID of the session in which the scan was performed.
     */
    val sessionId: String,

    /**
     * The SLID string.
     */
    val slid: String?,

    /**
     * The QR-Code type.
     */
    val codeRawType: CoreLegacy.CodeRawType?,

    /**
     * The RAW data in case of a binary QR-Code.
     */
    val codeRawData: ByteArray?,

    /**
     * The RAW data string in case the QR-Code is not binary.
     */
    val codeRawText: String?,

    /**
     * The authentication result.
     */
    var authenticationResult: AuthenticationResult,

    /**
     * The security token from the server.
     */
    var attestationToken: String?,

    /**
     * The possible result action to use for the message to the end-user.
     */
    val resultAction: IAvFlowDelegate.AvScanResultAction,

    /**
     * The URL to use for an optional link to an info page.
     */
    val resultUrl: String?,

    /**
     * The possible campaign action to use for the message to the end-user.
     */
    val campaignAction: IAvFlowDelegate.AvScanCampaignAction,

    /**
     * The URL to use for an optional link to a campaign page.
     */
    val campaignUrl: String?,

    /**
     * The incident section of the result.
     */
    val incidentSection: List<IncidentSection>?
) : Serializable

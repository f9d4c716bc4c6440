package com.torroren.android.sdk.integration.configs

import android.content.Context
import java.io.Serializable

/**
 * Scan settings for the SDK; subclass it and override the open members. Every default here is a
 * constant or a fresh default config object. apiKey, attestation data, store URL, session
 * endpoints, certificates and the UDP key are all null unless overridden. Attestation is off
 * (NONE), and acoustic, haptic and visual feedback are on.
 */
open class AvScanConfig: Serializable {

    /**
     * Returned by attestationMode, whose default is NONE; attestationCert is a separate setting.
     */
    enum class AvAttestationMode {
        NONE,
        MANAGED,
        CMS
    }

    /**
     * GENERIC accepts either Q or D labels, as labelType describes; it is the default.
     */
    enum class AvLabelType {
        GENERIC,
        Q_TAG,
        D_TAG
    }

    /**
     * AvBranding keeps separate initial drawables for horizontal and vertical D labels. HORIZONTAL
     * is the default.
     */
    enum class AvLabelLayout {
        HORIZONTAL,
        VERTICAL
    }

    /**
     * Returned by scanDesign, whose default is GENERIC_WITH_SCAN_ASSISTANT.
     */
    enum class AvScanDesign {
        GENERIC_WITH_SCAN_ASSISTANT,
        GENERIC,
        CHEQUE_CARD_BACK
    }

    /**
     * API key.
     */
    open fun apiKey(): String? = null

    /**
     * Attestation certificate.
     */
    open fun attestationCert(): String? = null

    /**
     * Attestation mode.
     */
    open fun attestationMode(): AvAttestationMode = AvAttestationMode.NONE

    /**
     * Url to your store app.
     */
    open fun appStoreURL(): String? = null

    /**
     * Camera config.
     */
    open fun cameraConfig(): AvCameraConfig = AvCameraConfig()

    /**
     * Enable acoustic feedback after successful scan.
     */
    open fun isAcousticFeedbackEnabled(context: Context): Boolean = true

    /**
     * Feature flag.
     */
    open fun isAutomaticCampaignForwardingEnabled(): Boolean = true

    /**
     * Feature flag.
     */
    open fun isDebugViewOn(): Boolean = false

    /**
     * Enable haptic feedback after successful scan.
     */
    open fun isHapticFeedbackEnabled(context: Context): Boolean = true

    /**
     * Feature flag.
     */
    open fun isPushNotificationOn(): Boolean = false

    /**
     * Enable visual feedback after successful scan.
     */
    open fun isVisualFeedbackEnabled(context: Context): Boolean = true

    /**
     * Label layout can be Vertical or Horizontal.
     */
    open fun labelLayout(): AvLabelLayout = AvLabelLayout.HORIZONTAL

    /**
     * Label type can be GENERIC (D or Q), Q, D.
     */
    open fun labelType(): AvLabelType = AvLabelType.GENERIC

    /**
     * Locale config.
     */
    open fun localeConfig(): AvLocaleConfig = AvLocaleConfig()

    /**
     * Scan design.
     */
    open fun scanDesign(): AvScanDesign = AvScanDesign.GENERIC_WITH_SCAN_ASSISTANT

    /**
     * Security policy.
     */
    open fun securityPolicy(): AvSecurityPolicy = AvSecurityPolicy()

    /**
     * Array of certificate string for the V1.0 session endpoint.
     */
    open fun sessionCertificateV10(): Array<String>? = null

    /**
     * Array of certificate string for the V1.1 session endpoint.
     */
    open fun sessionCertificateV11(): Array<String>? = null

    /**
     * List of the V1.0 session endpoints.
     */
    open fun sessionEndpointsV10(): List<String>? = null

    /**
     * List of the V1.1 session endpoints.
     */
    open fun sessionEndpointsV11(): List<String>? = null

    /**
     * Public key for the UDP connection of the V1.0 API.
     */
    open fun sessionV10UdpPublicKey(): String? = null

}

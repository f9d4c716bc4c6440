package com.torroren.android.app.config

import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.android.sdk.integration.views.scan.legacy.AvScanFragmentLegacy
import com.torroren.android.sdk.scan.legacy.ScanFragmentLegacy

/**
 * Subclasses must supply the Sentry DSN and environment; every other member has a default.
 */
@Suppress("unused")
abstract class AppSettings {
    abstract val sentryDsn: String?

    /**
     * Environment identifier for Sentry
     */
    abstract val environment: String?

    /**
     * `true` to enable analytics or `false` to disable analytics
     */
    open val isAnalyticsEnabled: Boolean
        get() = false

    /**
     * Override this method in order to provide a URL which
     * points to a localized legal text like Terms & Conditions.
     * @param locale locale of the user
     * @return URL to the legal text
     */
    open fun getLocalizedLegalUrl(locale: String): String? {
        // The default null means no legal URL is offered, for any locale.
        return null
    }

    /**
     * Override this method in order to create your own custom ScanFragment instance
     * @return a fragment which displays the camera feed
     */
    open fun createScanFragment(branding: AvBranding, scanConfig: AvScanConfig): ScanFragmentLegacy {
        // Override this to swap in a different camera fragment; it receives the same branding and
        // scan config.
        return AvScanFragmentLegacy.newInstance(branding, scanConfig)
    }

    /**
     * Override in order to provide your own custom [ThemeColors] implementation.
     * @return branding object
     */
    open fun createBranding(): ThemeColors {
        return ThemeColors()
    }

    /**
     * The one branding of the app, created on first use.
     */
    val branding: ThemeColors by lazy { createBranding() }

    /**
     * These default endpoints apply unless a subclass overrides them, and each override may return
     * null.
     */
    open val incidentUrl: String?
        get() = "https://incident.scanner.example"

    open val notificationUrl: String?
        get() = "https://app-notifications.scanner.example"
}

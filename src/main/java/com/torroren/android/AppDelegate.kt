/*
 * Provides the environment name, error-reporting, analytics and notification settings as constant
 * getters, and builds the theme and the scan screen for the SDK once App installs it as
 * SdkConfigs.appSettings.
 */
package com.torroren.android

import com.torroren.android.app.config.AppSettings
import com.torroren.android.app.config.ThemeColors
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.android.sdk.scan.legacy.ScanFragmentLegacy
import com.torroren.android.ui.scan.IntroScanFragment

class AppDelegate : AppSettings() {

    override val environment: String get() = "production"

    override val sentryDsn: String get() = "https://PUBLIC_KEY@ORG_ID.ingest.sentry.io/PROJECT_ID"
    override val isAnalyticsEnabled: Boolean get() = true
    override val incidentUrl: String get() = "https://incident.vendor.example"
    override val notificationUrl: String get() = "https://app-notifications.vendor.example"

    /**
     * Each call returns a new AppTheme, so callers share no theme instance.
     */
    override fun createBranding(): ThemeColors {
        return AppTheme()
    }

    /**
     * Branding and scanConfig pass straight through to IntroScanFragment.
     */
    override fun createScanFragment(branding: AvBranding, scanConfig: AvScanConfig): ScanFragmentLegacy {
        return IntroScanFragment.newInstance(branding, scanConfig)
    }
}

package com.torroren.android.app.config

// Holds the app-wide settings and the scan configuration handed to the SDK
object SdkConfigs {
    @JvmStatic
    var appSettings: AppSettings = object : AppSettings() {
        override val sentryDsn: String get() = "https://SENTRY_PUBLIC_KEY@ingest.sentry.io/SENTRY_PROJECT_ID"
        override val environment: String get() = "production"
    }

    @JvmStatic
    var scanConfig: ScanConfig = object : ScanConfig() {
        // No API key by default; the scan setup has to supply one.
        override fun apiKey(): String? = null

        override fun appStoreURL(): String? = null
    }
}

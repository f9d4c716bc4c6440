/*
 * Holds the scan settings that App stores in SdkConfigs.scanConfig; each override returns a
 * constant, so changing behaviour means editing these values.
 */
package com.torroren.android

import com.torroren.android.app.config.ScanConfig
import com.torroren.android.sdk.integration.configs.AvScanConfig

class AppConfig : ScanConfig() {
    override fun apiKey(): String = "clientkey:API_KEY"
    override fun appStoreURL(): String = "https://campaigns.vendor.example/stores/brand"

    override fun isPushNotificationOn(): Boolean = true
    /**
     * The base type allows null here, but this app always supplies 23.
     */
    override val scanLimit: Int? get() = 23

    override fun labelLayout(): AvScanConfig.AvLabelLayout = AvScanConfig.AvLabelLayout.HORIZONTAL
    override fun labelType(): AvScanConfig.AvLabelType = AvScanConfig.AvLabelType.D_TAG
    override fun isTorchAllowed(): Boolean = true
}

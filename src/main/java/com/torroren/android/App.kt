/*
 * Registers the app's scan configuration and settings delegate in SdkConfigs when the application
 * starts.
 */
package com.torroren.android

import app.base.BaseApplication
import com.torroren.android.app.config.SdkConfigs

class App : BaseApplication() {
    override fun onCreate() {
        super.onCreate()

        SdkConfigs.scanConfig = AppConfig()
        SdkConfigs.appSettings = AppDelegate()
    }
}

package com.torroren.android.sdk.brand.scan

import com.torroren.android.app.config.SdkConfigs
import com.torroren.android.sdk.brand.scan.drawer.MenuId
import com.torroren.android.sdk.brand.views.about.AboutFragment
import com.torroren.android.sdk.brand.views.contact.ContactUsTemplateFragment_
import com.torroren.android.sdk.brand.views.notifications.NotificationBackend
import com.torroren.android.sdk.brand.views.notifications.fragment.NotificationFragment
import com.torroren.android.sdk.brand.views.settings.SettingsFragment
import com.torroren.android.sdk.brand.views.troubleshooting.TroubleshootingFragment
import com.torroren.android.sdk.brand.views.tutorial.TutorialMainTemplateFragment_

/**
 * Opens the screen for one drawer entry when run. A null or unmatched entry, such as the logo or a
 * divider, does nothing.
 */
class MenuItemClickHandler(
    private val menuItem: MenuId?,
    private val activity: AvBrandMainActivity
) : Runnable {
    override fun run() {
        when (menuItem) {
            MenuId.SCANNING -> activity.avOpenScanFragment()
            MenuId.SETTINGS -> {
                // Throws if app settings are not loaded yet. Every branch that opens a fragment
                // makes the same check first, so no screen opens without them.
                SdkConfigs.appSettings!!
                activity.openFragment(
                    SettingsFragment()
                )
            }

            MenuId.PUSH_NOTIFICATIONS -> {
                val appSettings = SdkConfigs.appSettings
                // Throws when the activity has no notification backend. The drawer lists this
                // entry only when push is enabled and Play Services are available.
                val backend: NotificationBackend = AvBrandMainActivity.getNotificationBackend(activity)!!
                appSettings!!
                activity.openFragment(
                    NotificationFragment(
                        backend
                    )
                )
            }

            // SCAN_SETTINGS and PRIVACY_SETTINGS open the same SettingsFragment as SETTINGS.
            MenuId.SCAN_SETTINGS -> {
                SdkConfigs.appSettings!!
                activity.openFragment(
                    SettingsFragment()
                )
            }
            MenuId.PRIVACY_SETTINGS -> {
                SdkConfigs.appSettings!!
                activity.openFragment(
                    SettingsFragment()
                )
            }
            MenuId.TUTORIAL -> {
                SdkConfigs.appSettings!!
                activity.openFragment(
                    TutorialMainTemplateFragment_()
                )
            }
            MenuId.TROUBLESHOOTING -> {
                SdkConfigs.appSettings!!
                activity.openFragment(
                    TroubleshootingFragment()
                )
            }
            MenuId.CONTACT_US -> {
                SdkConfigs.appSettings!!
                activity.openFragment(
                    ContactUsTemplateFragment_()
                )
            }
            MenuId.ABOUT -> {
                SdkConfigs.appSettings!!
                activity.openFragment(
                    AboutFragment()
                )
            }
            else -> {}
        }
    }
}

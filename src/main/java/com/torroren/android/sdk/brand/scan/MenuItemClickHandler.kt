/*
 * Runs the action for one drawer menu choice. When run, it maps the held MenuId to a screen and
 * asks the activity to show it. Scanning goes through avOpenScanFragment, and every other listed
 * id goes through openFragment with a new fragment instance. A null id, or any id without a
 * branch, falls to the empty else and does nothing.
 */
package com.torroren.android.sdk.brand.scan

import com.torroren.android.sdk.brand.scan.drawer.MenuId
import com.torroren.android.sdk.brand.views.about.AboutFragment
import com.torroren.android.sdk.brand.views.contact.ContactUsTemplateFragment_
import com.torroren.android.sdk.brand.views.notifications.NotificationBackend
import com.torroren.android.sdk.brand.views.notifications.fragment.NotificationFragment
import com.torroren.android.sdk.brand.views.settings.SettingsFragment
import com.torroren.android.sdk.brand.views.troubleshooting.TroubleshootingFragment
import com.torroren.android.sdk.brand.views.tutorial.TutorialMainTemplateFragment_

class MenuItemClickHandler(
    private val menuItem: MenuId?,
    private val activity: AvBrandMainActivity
) : Runnable {
    /**
     * Every run builds a fresh fragment instance, so running the same handler twice asks the
     * activity to open two separate instances.
     */
    override fun run() {
        when (menuItem) {
            MenuId.SCANNING -> activity.avOpenScanFragment()
            MenuId.SETTINGS -> {
                activity.openFragment(
                    SettingsFragment()
                )
            }

            MenuId.PUSH_NOTIFICATIONS -> {
                // The getter returns a nullable value, and !! turns a missing backend into a
                // NullPointerException. DrawerMenu only offers this entry when push is configured,
                // Play Services are available and the preference is enabled.
                val backend: NotificationBackend = AvBrandMainActivity.getNotificationBackend(activity)!!
                activity.openFragment(
                    NotificationFragment(
                        backend
                    )
                )
            }

            // SETTINGS, SCAN_SETTINGS and PRIVACY_SETTINGS all open the same SettingsFragment.
            // DrawerMenu in this package adds only SETTINGS to the drawer.
            MenuId.SCAN_SETTINGS -> {
                activity.openFragment(
                    SettingsFragment()
                )
            }
            MenuId.PRIVACY_SETTINGS -> {
                activity.openFragment(
                    SettingsFragment()
                )
            }
            MenuId.TUTORIAL -> {
                activity.openFragment(
                    TutorialMainTemplateFragment_()
                )
            }
            MenuId.TROUBLESHOOTING -> {
                activity.openFragment(
                    TroubleshootingFragment()
                )
            }
            MenuId.CONTACT_US -> {
                activity.openFragment(
                    ContactUsTemplateFragment_()
                )
            }
            MenuId.ABOUT -> {
                activity.openFragment(
                    AboutFragment()
                )
            }
            else -> {}
        }
    }
}

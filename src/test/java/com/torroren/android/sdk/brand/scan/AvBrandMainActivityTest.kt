package com.torroren.android.sdk.brand.scan

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Switch
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.torroren.android.App
import com.torroren.android.AppConfig
import com.torroren.android.AppDelegate
import com.torroren.android.app.config.ScanConfig
import com.torroren.android.app.config.SdkConfigs
import com.torroren.android.app.prefs.AppPreferences
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.brand.scan.drawer.MenuId
import com.torroren.android.sdk.brand.scan.drawer.dtos.DrawerMenuItem
import com.torroren.android.sdk.brand.scan.drawer.dtos.MenuItemType
import com.torroren.android.sdk.brand.views.about.AboutFragment
import com.torroren.android.sdk.brand.views.contact.ContactUsTemplateFragment_
import com.torroren.android.sdk.brand.views.notifications.fragment.NotificationFragment
import com.torroren.android.sdk.brand.views.settings.SettingsFragment
import com.torroren.android.sdk.brand.views.troubleshooting.TroubleshootingFragment
import com.torroren.android.sdk.brand.views.tutorial.TutorialMainTemplateFragment_
import com.torroren.android.testsupport.ShadowGoogleApiAvailability
import com.torroren.android.ui.scan.ScanFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class AvBrandMainActivityTest {

    @After
    fun playServicesBack() {
        ShadowGoogleApiAvailability.available = true
    }

    private fun start(): AvBrandMainActivity =
        Robolectric.buildActivity(AvBrandMainActivity::class.java).setup().get().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun AvBrandMainActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.content_frame)

    private fun AvBrandMainActivity.drawerList(): ListView = findViewById(R.id.lvDrawerMenu)

    private fun AvBrandMainActivity.menuIds(): List<MenuId?> =
        drawerList().adapter.let { adapter -> (0 until adapter.count).map { (adapter.getItem(it) as DrawerMenuItem).menuId } }

    /** Taps the drawer row of [menuId] as the user does and returns its position. */
    private fun AvBrandMainActivity.tap(menuId: MenuId): Int {
        val list = drawerList()
        val position = menuIds().indexOf(menuId)
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        idle()
        return position
    }

    @Test
    fun appStartsOnTheScanScreenWithToolbarAndDrawer() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        assertTrue(SdkConfigs.scanConfig is AppConfig)
        assertTrue(SdkConfigs.appSettings is AppDelegate)

        val activity = start()

        assertTrue(activity.screen() is ScanFragment)
        assertNotNull(activity.supportActionBar)
        assertNotNull(activity.findViewById<Toolbar>(R.id.toolbar))
        assertNotNull(activity.findViewById<DrawerLayout>(R.id.drawerLayout))
        assertEquals(SdkConfigs.appSettings.branding, activity.branding)
        assertEquals(
            listOf(null, MenuId.SCANNING, MenuId.SETTINGS, MenuId.PUSH_NOTIFICATIONS, null,
                MenuId.TUTORIAL, MenuId.TROUBLESHOOTING, MenuId.CONTACT_US, null, MenuId.ABOUT),
            activity.menuIds()
        )
    }

    @Test
    fun eachDrawerEntryOpensItsScreenAndHighlightsItsRow() {
        val activity = start()
        val screens = linkedMapOf(
            MenuId.SETTINGS to SettingsFragment::class.java,
            MenuId.PUSH_NOTIFICATIONS to NotificationFragment::class.java,
            MenuId.TUTORIAL to TutorialMainTemplateFragment_::class.java,
            MenuId.TROUBLESHOOTING to TroubleshootingFragment::class.java,
            MenuId.CONTACT_US to ContactUsTemplateFragment_::class.java,
            MenuId.ABOUT to AboutFragment::class.java,
            MenuId.SCANNING to ScanFragment::class.java,
        )
        fun highlighted() = activity.drawerList().let { list ->
            (0 until list.adapter.count).filter { row ->
                (list.adapter.getItem(row) as DrawerMenuItem).type == MenuItemType.CLICK_ITEM &&
                    (list.adapter.getView(row, null, list).findViewById<RelativeLayout>(R.id.rlMenuItemBackground)
                        .background as ColorDrawable).color == Color.parseColor("#88FFFFFF")
            }
        }
        for ((menuId, screen) in screens) {
            val position = activity.tap(menuId)

            assertTrue("$menuId opened ${activity.screen()}", screen.isInstance(activity.screen()))
            assertEquals(listOf(position), highlighted())
        }
        // Scanning clears the screens opened before it: the scan screen is the only one left.
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)

        // The push switch on Settings rebuilds the drawer, which still marks Settings.
        val settings = activity.tap(MenuId.SETTINGS)
        activity.screen()!!.requireView().findViewById<Switch>(R.id.switchPushNotifications).performClick()
        idle()
        assertTrue(MenuId.PUSH_NOTIFICATIONS !in activity.menuIds())
        assertEquals(listOf(settings), highlighted())
    }

    @Test
    fun notificationsRowOnlyWhenPushConfigPlayServicesAndPreferenceHold() {
        val activity = start()
        fun listed() = MenuId.PUSH_NOTIFICATIONS in activity.menuIds()
        assertTrue(listed())
        assertNotNull(activity.notificationBackend)

        ShadowGoogleApiAvailability.available = false
        activity.onPushNotificationSettingChanged()
        assertTrue(!listed() && activity.notificationBackend == null)
        ShadowGoogleApiAvailability.available = true

        AppPreferences(activity).pushNotificationEnabled = false
        activity.onPushNotificationSettingChanged()
        assertTrue(!listed() && activity.notificationBackend == null)
        AppPreferences(activity).pushNotificationEnabled = true

        SdkConfigs.scanConfig = object : ScanConfig() {}
        activity.onPushNotificationSettingChanged()
        assertTrue(!listed() && activity.notificationBackend == null)
        SdkConfigs.scanConfig = AppConfig()

        activity.onPushNotificationSettingChanged()
        assertTrue(listed())
    }
}

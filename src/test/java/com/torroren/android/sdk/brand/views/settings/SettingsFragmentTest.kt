/*
 * Opens Settings through the SETTINGS menu handler and checks that its switches act at once. The
 * sound and vibration switches write their preferences on each click, and the scan config's
 * feedback checks then follow them. The push switch removes the device's push token from the
 * notification server and registers it again. Registration runs in the background, so the push
 * test waits with awaitMain on the stored registered token and then asks the server over HTTP
 * whether it holds that token. restore runs after each test and resets Google API availability and
 * SdkConfigs.scanConfig, so a test that changes either leaves nothing behind for the next one.
 */
package com.torroren.android.sdk.brand.views.settings

import android.os.Looper
import android.view.View
import android.widget.Switch
import com.torroren.android.AppConfig
import com.torroren.android.app.config.SdkConfigs
import com.torroren.android.app.prefs.AppPreferences
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.brand.scan.AvBrandMainActivity
import com.torroren.android.sdk.brand.scan.MenuItemClickHandler
import com.torroren.android.sdk.brand.scan.drawer.MenuId
import com.torroren.android.sdk.brand.views.notifications.NotificationBackend
import com.torroren.android.testsupport.ShadowGoogleApiAvailability
import com.torroren.android.testsupport.awaitMain
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class SettingsFragmentTest {

    @After
    fun restore() {
        ShadowGoogleApiAvailability.available = true
        SdkConfigs.scanConfig = AppConfig()
    }

    /**
     * Set by openSettings, which every test calls before it touches the activity.
     */
    private lateinit var activity: AvBrandMainActivity

    /** Starts the app and opens Settings from the drawer; returns the Settings view. */
    private fun openSettings(): View {
        activity = Robolectric.buildActivity(AvBrandMainActivity::class.java).setup().get()
        MenuItemClickHandler(MenuId.SETTINGS, activity).run()
        shadowOf(Looper.getMainLooper()).idle()
        // The cast fails if anything other than SettingsFragment is in the content frame.
        return (activity.supportFragmentManager.findFragmentById(R.id.content_frame) as SettingsFragment).requireView()
    }

    @Test
    fun switchesWriteTheirPreferencesAtOnceAndTheNextScanFollowsThem() {
        val view = openSettings()
        val prefs = AppPreferences(activity)
        val sound = view.findViewById<Switch>(R.id.switchSound)
        val vibration = view.findViewById<Switch>(R.id.switchVibration)
        // Both switches start on.
        assertTrue(sound.isChecked && vibration.isChecked)

        sound.performClick()
        // The preference changes on the click itself, with no looper idle in between.
        assertFalse(prefs.isSoundOn)
        assertTrue(prefs.isVibrationOn)
        vibration.performClick()
        assertFalse(prefs.isVibrationOn)

        // The scan reads its feedback settings from the scan config, which reads the preferences.
        assertFalse(SdkConfigs.scanConfig.isAcousticFeedbackEnabled(activity))
        assertFalse(SdkConfigs.scanConfig.isHapticFeedbackEnabled(activity))

        sound.performClick()
        // Turning sound back on is reflected immediately, so the config follows the preference on
        // every call.
        assertTrue(SdkConfigs.scanConfig.isAcousticFeedbackEnabled(activity))
    }

    /** Whether the notification server stand-in holds [token] as registered. */
    private fun serverHolds(token: String): Boolean =
        URL("${SdkConfigs.appSettings.notificationUrl}/a1/push-tokens?token=$token").readText().contains("true")

    @Test
    fun pushRegistrationFollowsTheSwitch() {
        val view = openSettings()
        val prefs = AppPreferences(activity)
        // The app registers its token when it starts; the test waits for that before it touches
        // the switch.
        awaitMain("token registered at start") { prefs.registeredPushToken != null }
        val token = prefs.desiredPushToken!!
        // Once registration has completed, the token the app wants registered and the token
        // recorded as registered are the same.
        assertEquals(token, prefs.registeredPushToken)
        assertTrue(serverHolds(token))

        view.findViewById<Switch>(R.id.switchPushNotifications).performClick()
        // Switching off clears the preference at once, while removal at the server follows
        // asynchronously.
        assertFalse(prefs.pushNotificationEnabled)
        awaitMain("token removed") { prefs.registeredPushToken == null }
        assertFalse(serverHolds(token))
        // With push off the activity drops its notification backend but keeps the desired token,
        // so switching on again re-registers that same token.
        assertNull(activity.notificationBackend)
        assertEquals(token, prefs.desiredPushToken)

        view.findViewById<Switch>(R.id.switchPushNotifications).performClick()
        // Switching back on registers the same token again and gives the activity a new
        // NotificationBackend.
        awaitMain("token registered again") { prefs.registeredPushToken == token }
        assertTrue(serverHolds(token))
        assertTrue(activity.notificationBackend is NotificationBackend)
    }
}

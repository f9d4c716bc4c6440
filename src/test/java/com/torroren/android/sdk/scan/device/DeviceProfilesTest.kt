/*
 * Checks how DeviceProfiles picks a profile from the device's model and maker, which the test sets
 * through ShadowBuild before each lookup. device returns only the chosen profile's DeviceConfig. A
 * device that matches no entry gets a config whose camera API, focus mode provider and scan
 * settings are all null. The second test shows that a profile's camera API decides what
 * Camera2Support reports, and that without a profile the camera list decides.
 */
package com.torroren.android.sdk.scan.device

import org.robolectric.RuntimeEnvironment
import com.torroren.android.sdk.integration.configs.AvCameraConfig
import com.torroren.android.sdk.scan.camera.api2.Camera2Support
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class DeviceProfilesTest {

    private fun device(model: String, manufacturer: String): DeviceConfig {
        ShadowBuild.setModel(model)
        ShadowBuild.setManufacturer(manufacturer)
        // Build.MODEL and Build.MANUFACTURER are set before the lookup, so findDeviceProfile
        // matches against these values.
        return DeviceProfiles.findDeviceProfile().deviceConfig
    }

    @Test
    fun firstMatchingProfileWins() {
        // The specific Huawei entry comes before the catch-all one.
        val els = device("ELS-NX9", "HUAWEI")
        assertEquals(CameraApi.API_2, els.cameraApi)
        // assertEquals on objects: the boxed 0.9f must equal the configured factor exactly.
        assertEquals(0.9f, els.scanSettings!!.downScaleFactorForImagePreprocessing)

        val otherHuawei = device("VOG-L29", "HUAWEI")
        // The catch-all entry for this maker leaves the camera API unset but scans the entire YUV
        // frame.
        assertNull(otherHuawei.cameraApi)
        assertTrue(otherHuawei.scanSettings!!.useEntireYuvFrameForScan)

        val sony = device("D5503", "Sony")
        assertEquals(FocusMode.CONTINUOUS, sony.scanSettings!!.focusMode)

        // Patterns name the maker in capitals; the device reports "Xiaomi".
        val redmi = device("Redmi 6A", "Xiaomi")
        assertEquals(CameraApi.API_1, redmi.cameraApi)

        val unknown = device("Pixel 7", "Google")
        assertNull(unknown.cameraApi)
        assertNull(unknown.focusModeProvider)
        assertNull(unknown.scanSettings)
    }

    @Test
    fun profileDecidesTheCameraApi() {
        val context = RuntimeEnvironment.getApplication()
        device("D5503", "Sony")
        // This profile gets Camera2 reported as supported even though Robolectric lists no Camera2
        // camera, so the profile decides.
        assertTrue(Camera2Support.isCamera2Supported(context, AvCameraConfig()))
        // Without a profile the camera decides; Robolectric lists no Camera2 camera.
        device("Pixel 7", "Google")
        assertFalse(Camera2Support.isCamera2Supported(context, AvCameraConfig()))
    }
}

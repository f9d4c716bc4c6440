/*
 * Exercises the app's legacy scan screen as AvBrandMainActivity opens it at launch, on
 * Robolectric's camera, with a QR code painted into the camera frames and the label server reached
 * over the network. startApp builds the activity and drains the main looper, openScanScreen casts
 * what it shows, and startCamera fires the preview surface's holder callbacks so the camera opens.
 * scan combines these and feeds one frame per round until a result or error screen replaces the
 * scan screen. The intro and location preferences decide what appears before scanning, so each
 * test sets them first. Tests that swap SdkConfigs.scanConfig put a fresh AppConfig back in
 * finally.
 */
package com.torroren.android.sdk.scan.legacy

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.location.LocationManager
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.fragment.app.Fragment
import org.robolectric.RuntimeEnvironment
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.torroren.android.AppConfig
import com.torroren.android.app.config.ScanConfig
import com.torroren.android.app.config.SdkConfigs
import com.torroren.android.elsewedy.R
import com.torroren.android.intro.IntroPreferences
import com.torroren.android.sdk.brand.scan.AvBrandMainActivity
import com.torroren.android.sdk.brand.scan.MenuItemClickHandler
import com.torroren.android.sdk.brand.scan.drawer.MenuId
import com.torroren.android.sdk.brand.views.tutorial.TutorialMainTemplateFragment_
import com.torroren.android.sdk.commons.settings.AvSdkSettings
import com.torroren.android.sdk.integration.IAvFlowDelegate
import com.torroren.android.sdk.integration.dtos.AvScanResult
import com.torroren.android.sdk.integration.views.result.AvResultErrorFragment
import com.torroren.android.sdk.integration.views.result.AvResultFragment
import com.torroren.android.sdk.scan.session.legacy.CoreLegacy_
import com.torroren.android.testsupport.ShadowGoogleApiAvailability
import com.torroren.android.testsupport.awaitMain
import com.torroren.avas.dtos.IncidentSection
import com.torroren.avcore.dtos.AuthenticationResult
import com.torroren.avcore.legacy.CoreLegacy.CodeRawType
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog

/**
 * The app's scan screen (the intro variant that SdkConfigs.appSettings builds) as the launcher activity opens it, on
 * Robolectric's camera, with the legacy core stand-in and the label server stand-in (which must be running).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class LegacyScanScreenTest {

    /**
     * The Robolectric application, used by every helper for preferences and shadows.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by startApp; leaveApp checks isInitialized so that it does nothing if startApp was never
     * reached.
     */
    private lateinit var controller: ActivityController<AvBrandMainActivity>

    @Before
    fun device() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // The flash feature is declared as well as the camera, because the torch test reads the
        // flash mode back from the camera.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
            facing = Camera.CameraInfo.CAMERA_FACING_BACK
            orientation = 90
        })
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /** Leaves the app, so that a scan core still connecting reports to no later test (the core is a singleton). */
    @After
    fun leaveApp() {
        // Only a resumed activity is paused, because scan has already destroyed its activity and
        // that one must not be paused again.
        if (::controller.isInitialized && controller.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) controller.pause()
    }

    /** The launcher activity, started as the app starts; it opens the scan screen itself. */
    private fun startApp(): AvBrandMainActivity {
        controller = Robolectric.buildActivity(AvBrandMainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get()
    }

    private fun AvBrandMainActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.content_frame)

    /** The scan screen the launcher activity opened, resumed. */
    private fun openScanScreen(): ScanFragmentLegacy = startApp().screen() as ScanFragmentLegacy

    /**
     * The preview frame holds one child once the camera preview is attached; zero means the scan
     * has not started, for example while the intro or the location dialog is showing.
     */
    private fun scanning(fragment: ScanFragmentLegacy) = fragment.flCameraPreview.childCount == 1

    /** The camera's surface appears: the camera opens and the scan frame pops in. */
    private fun startCamera(fragment: ScanFragmentLegacy) {
        val preview = fragment.cameraControlLegacy.previewView as SurfaceView
        val holder = shadowOf(preview).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // idleFor moves the main looper's clock ahead by one second, so delayed tasks such as the
        // scan frame's appearance run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Shows the camera frames holding a QR code of [text] until the scan screen hands over its result. */
    private fun scan(text: String): AvScanResult {
        // The intro is off and location is marked denied, so neither the intro nor the location
        // dialog holds the scan back.
        IntroPreferences.getInstance(app).showIntroScreen = false
        AvSdkSettings(app).isLocationPermissionDenied = true
        val fragment = openScanScreen()
        startCamera(fragment)
        // Frames are fed only after the core shows its first state text, that is, once it is
        // looking for a label.
        awaitMain("core looking for a label") { fragment.tvIntro1.text.toString() == app.getString(R.string.Intro1_State_1) }
        val frame = nv21WithQrCode(text)
        val activity = controller.get()
        awaitMain("result of $text") {
            // The result screen replaces the scan screen, which then lets its camera go.
            if (activity.screen() === fragment && scanning(fragment)) {
                shadowOf(camera(fragment)).invokePreviewCallback(frame)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            }
            // The wait ends on either screen, so a failed scan is reported by the assertion below
            // instead of by a timeout.
            activity.screen() is AvResultFragment || activity.screen() is AvResultErrorFragment
        }
        val shown = activity.screen()!!
        assertTrue("no error screen: $shown", shown is AvResultFragment)
        val result = shown.requireArguments().getSerializable("scanResult") as AvScanResult
        // The activity is destroyed, so the next scan in the same test starts on a new one.
        controller.pause().stop().destroy()
        return result
    }

    /** The device camera the scan screen opened. */
    private fun camera(fragment: ScanFragmentLegacy): Camera {
        // Reflection through the private cameraHandler to its camera field; the names must match
        // those fields.
        val handler = field(fragment.cameraControlLegacy, "cameraHandler")
        return field(handler, "camera") as Camera
    }

    private fun field(owner: Any, name: String): Any =
        generateSequence<Class<*>>(owner.javaClass) { it.superclass }.first { c -> c.declaredFields.any { it.name == name } }
            .getDeclaredField(name).apply { isAccessible = true }.get(owner)

    @Test
    fun eachCodeInACameraFrameGetsItsResult() {
        val authentic = scan("SLID:1a2b3c")
        assertEquals(AuthenticationResult.AUTHENTIC, authentic.authenticationResult)
        assertTrue(authentic.isAuthentic)
        // Here the slid stays in lower case, as scanned.
        assertEquals("1a2b3c", authentic.slid)
        assertTrue(authentic.sessionId.isNotEmpty())
        assertEquals("https://campaigns.vendor.example/summer", authentic.campaignUrl)
        assertEquals(IAvFlowDelegate.AvScanCampaignAction.IN_APP_BROWSER, authentic.campaignAction)
        assertEquals("https://campaigns.vendor.example/result/1a2b3c", authentic.resultUrl)
        assertEquals(IAvFlowDelegate.AvScanResultAction.URL, authentic.resultAction)

        // A registered counterfeit: the result lists the incident sections for the report form in
        // the order the server sends them.
        val registeredFake = scan("SLID:7G8H9I")
        assertEquals(AuthenticationResult.COUNTERFEIT, registeredFake.authenticationResult)
        assertEquals(
            listOf(IncidentSection.COMMENT, IncidentSection.EMAIL, IncidentSection.WHERE_BUY_PRODUCT, IncidentSection.UPLOAD_PICTURE),
            registeredFake.incidentSection
        )
        assertFalse(registeredFake.isAuthentic)
        assertNull(registeredFake.campaignUrl)
        assertEquals(IAvFlowDelegate.AvScanCampaignAction.SKIP, registeredFake.campaignAction)

        // A plain URL without the SLID prefix counts as an ordinary 2D code, with its raw text and
        // no slid.
        val plain = scan("https://shop.example/product/42")
        assertEquals(AuthenticationResult.STANDARD_2D_CODE, plain.authenticationResult)
        assertEquals(CodeRawType.TEXT, plain.codeRawType)
        assertEquals("https://shop.example/product/42", plain.codeRawText)
        assertNull(plain.slid)
    }

    @Test
    fun introButtonsStartTheScanAndDontShowAgainIsStored() {
        AvSdkSettings(app).isLocationPermissionDenied = true
        // The intro is on and location has already been answered, so only the intro stands before
        // the scan.
        IntroPreferences.getInstance(app).showIntroScreen = true

        var fragment = openScanScreen()
        val activity = controller.get()
        assertNotNull(activity.findViewById<View>(R.id.rlIntroScreen))
        assertFalse(scanning(fragment))
        // Start scan removes the intro and attaches the preview, but leaves the intro preference
        // on.
        activity.findViewById<View>(R.id.btnStartScan).performClick()
        assertNull(activity.findViewById<View>(R.id.rlIntroScreen))
        assertTrue(scanning(fragment))
        assertTrue(IntroPreferences.getInstance(app).showIntroScreen)

        // Pausing and resuming brings the intro back while the preference is still on.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull("the intro shows again", activity.findViewById<View>(R.id.rlIntroScreen))
        // Don't show again turns the preference off as well as starting the scan.
        activity.findViewById<View>(R.id.btnDontShowAgain).performClick()
        assertNull(activity.findViewById<View>(R.id.rlIntroScreen))
        assertTrue(scanning(fragment))
        assertFalse(IntroPreferences.getInstance(app).showIntroScreen)

        // With the preference off, the next resume scans at once.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.findViewById<View>(R.id.rlIntroScreen))
        assertTrue("scans at once with the intro off", scanning(fragment))
    }

    @Test
    fun denyingLocationStoresItAndStartsTheScan() {
        IntroPreferences.getInstance(app).showIntroScreen = false
        // Location has not been answered yet, so the screen asks first and holds the scan back.
        AvSdkSettings(app).isLocationPermissionDenied = false

        val fragment = openScanScreen()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertFalse(scanning(fragment))
        // The negative button records the denial, closes the dialog and starts the scan.
        dialog.findViewById<View>(R.id.btnNegative).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(AvSdkSettings(app).isLocationPermissionDenied)
        assertTrue(scanning(fragment))
    }

    @Test
    fun leavingTheScanEndsItsLocationUpdates() {
        IntroPreferences.getInstance(app).showIntroScreen = false
        // Location is granted and Google API availability reports false, so the screen's listeners
        // show up on the platform LocationManager's shadow.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ShadowGoogleApiAvailability.available = false
        try {
            openScanScreen()
            val locations = shadowOf(app.getSystemService(LocationManager::class.java))
            assertTrue(locations.locationUpdateListeners.isNotEmpty())
            controller.pause()
            assertTrue(locations.locationUpdateListeners.isEmpty())
        } finally {
            // Restored in finally because the flag is static and would otherwise leak into later
            // tests.
            ShadowGoogleApiAvailability.available = true
        }
    }

    @Test
    fun torchMenuItemTogglesTheTorch() {
        IntroPreferences.getInstance(app).showIntroScreen = true
        AvSdkSettings(app).isLocationPermissionDenied = true
        val fragment = openScanScreen()
        // Tapped while the intro is up: the camera takes it when it starts.
        shadowOf(controller.get()).clickMenuItem(R.id.menu_action_torch_on_off)
        controller.get().findViewById<View>(R.id.btnStartScan).performClick()
        startCamera(fragment)
        // A torch request made before the camera opened is applied once the camera opens.
        assertTrue(fragment.isTorchOn)
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(fragment).parameters.flashMode)
        // A second tap turns both the torch state and the camera's flash mode off.
        shadowOf(controller.get()).clickMenuItem(R.id.menu_action_torch_on_off)
        assertFalse(fragment.isTorchOn)
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(fragment).parameters.flashMode)
    }

    @Test
    fun builderMakesTheScanScreenWithoutIntro() {
        AvSdkSettings(app).isLocationPermissionDenied = true
        // Builds the scan screen directly from branding and scan config arguments instead of using
        // the screen the launcher opens.
        val fragment = ScanFragmentTemplateLegacy_.builder()
            .arg(ScanFragmentTemplateLegacy.BRANDING, SdkConfigs.appSettings.branding)
            .arg(ScanFragmentTemplateLegacy.SCAN_CONFIG, SdkConfigs.scanConfig)
            .build()
        startApp().openFragment(fragment)
        shadowOf(Looper.getMainLooper()).idle()
        val view = fragment.requireView()
        // This variant has the intro container but no intro text, and it attaches its preview
        // right away.
        assertNotNull(view.findViewById(R.id.rlIntro))
        assertNull(view.findViewById(R.id.tvIntro1))
        assertEquals(1, fragment.flCameraPreview.childCount)
    }

    @Test
    fun lostConnectionShowsTheErrorScreen() {
        IntroPreferences.getInstance(app).showIntroScreen = false
        AvSdkSettings(app).isLocationPermissionDenied = true
        // No server answers here, so the core reports a network error when it opens its session.
        SdkConfigs.scanConfig = object : ScanConfig() {
            // Port 1 on localhost has no listener here, so opening the session fails at once.
            override fun sessionEndpointsV10() = listOf("https://localhost:1/api/")
        }
        try {
            val activity = startApp()
            awaitMain("error screen") { activity.screen() is AvResultErrorFragment }
            // The network failure is reported as the UNKNOWN scan error.
            assertEquals(IAvFlowDelegate.AvScanError.UNKNOWN, activity.screen()!!.requireArguments().getSerializable("scanError"))
        } finally {
            // Restores the default scan config even when an assertion fails.
            SdkConfigs.scanConfig = AppConfig()
        }
    }

    @Test
    fun leavingTheScanWhileItConnectsKeepsTheAppRunning() {
        IntroPreferences.getInstance(app).showIntroScreen = false
        AvSdkSettings(app).isLocationPermissionDenied = true
        // A label server that takes the connection and never answers: the scan is still connecting when the user leaves.
        val server = ServerSocket(0, 1, InetAddress.getByName("localhost")).apply { soTimeout = 10_000 }
        SdkConfigs.scanConfig = object : ScanConfig() {
            override fun sessionEndpointsV10() = listOf("https://localhost:${server.localPort}/api/")
        }
        try {
            val activity = startApp()
            // The core singleton's private core field, read before leaving so that its worker can
            // be awaited later.
            val core = field(CoreLegacy_.getInstance_(app), "core")
            // The connection is accepted and held open without a reply while the tutorial is
            // opened, so the scan is left in the middle of connecting.
            server.accept().use {
                MenuItemClickHandler(MenuId.TUTORIAL, activity).run()
                shadowOf(Looper.getMainLooper()).idle()
            }
            // Closing the socket ends the pending connection, which lets the core's worker finish.
            server.close()
            // awaitTermination returns false if the worker is still running after 20 seconds.
            assertTrue((field(core, "worker") as ExecutorService).awaitTermination(20, TimeUnit.SECONDS))
            shadowOf(Looper.getMainLooper()).idle()
            // After the failed connection returns, the app is still on the tutorial and not on an
            // error screen.
            assertTrue(activity.screen() is TutorialMainTemplateFragment_)
        } finally {
            server.close()
            SdkConfigs.scanConfig = AppConfig()
        }
    }

    @Test
    fun outdatedAppOpensTheAppStore() {
        IntroPreferences.getInstance(app).showIntroScreen = false
        AvSdkSettings(app).isLocationPermissionDenied = true
        // The label server's minimum SDK version for this key is above the app's.
        SdkConfigs.scanConfig = object : ScanConfig() {
            override fun apiKey() = "clientkey:NEEDS_SDK_9"
            override fun appStoreURL() = "https://campaigns.vendor.example/stores/brand"
        }
        try {
            val activity = startApp()
            awaitMain("outdated screen") { activity.screen() is AvResultErrorFragment }
            assertEquals(IAvFlowDelegate.AvScanError.OUTDATED, activity.screen()!!.requireArguments().getSerializable("scanError"))
            // The outdated screen's center button must open the configured store URL with
            // ACTION_VIEW.
            activity.findViewById<View>(R.id.centerBtn).performClick()
            val store = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, store.action)
            assertEquals("https://campaigns.vendor.example/stores/brand", store.dataString)
        } finally {
            SdkConfigs.scanConfig = AppConfig()
        }
    }

    private fun nv21WithQrCode(text: String, width: Int = 640, height: Int = 480): ByteArray {
        // A fixed 240 pixel code: left = (640 - 240) / 2 = 200 and top = (480 - 240) / 2 = 120
        // center it.
        val size = 240
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // Luma 0xff is white and chroma 0x80 is neutral, so the black modules show at full
        // contrast.
        val frame = ByteArray(width * height * 3 / 2) { if (it < width * height) 0xff.toByte() else 0x80.toByte() }
        val left = (width - size) / 2
        val top = (height - size) / 2
        for (y in 0 until size) for (x in 0 until size) if (matrix[x, y]) frame[(top + y) * width + left + x] = 0
        return frame
    }
}

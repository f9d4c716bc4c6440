/*
 * Runs the SDK's ScanActivity through a subclass whose API key comes from a settable companion
 * field, against Robolectric's legacy camera and the label server over the network. startCamera
 * builds the activity, fires the preview surface's holder callbacks by hand so the camera opens,
 * and takes the Camera out of the scan fragment by reflection. feedUntilReplaced then pushes one
 * synthetic NV21 frame per round, drains the main looper and returns whichever fragment replaces
 * the scan screen. frameWithCode paints a ZXing QR matrix as black luma pixels on a flat light
 * grey frame. The @Before method gives the device a back camera and the camera permission and
 * resets the key, because the companion field outlives each test.
 */
package com.torroren.android.sdk.scan

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.robolectric.RuntimeEnvironment
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.android.sdk.integration.dtos.AvScanResult
import com.torroren.android.sdk.integration.views.result.AvResultErrorFragment
import com.torroren.android.sdk.integration.views.result.AvResultFragment
import com.torroren.android.sdk.scan.camera.legacy.LegacyCameraSession
import com.torroren.android.testsupport.awaitMain
import com.torroren.avcore.dtos.AuthenticationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

/** The scan config an integrator passes to its ScanActivity subclass. */
class KeyedScanConfig(private val key: String) : AvScanConfig() {
    override fun apiKey(): String = key
}

/** An integrator's scan activity; the API key is set by each test. */
class KeyedScanActivity : ScanActivity(AvBranding(), KeyedScanConfig(apiKey)) {
    companion object {
        /**
         * Read when an activity instance is constructed, so a test must set it before building the
         * activity; it is static and survives between tests, hence the reset in camera().
         */
        var apiKey = "clientkey:API_KEY"
    }
}

/** Scans through the SDK's own scan screen against the server stand-in (which must be running). */
@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {

    /**
     * Set by startCamera; feedUntilReplaced reads the shown fragment from it.
     */
    private lateinit var activity: KeyedScanActivity

    @Before
    fun camera() {
        val app = RuntimeEnvironment.getApplication()
        // Declares a camera feature, grants the permission and registers one back camera with 90
        // degree sensor orientation, all before any activity is built.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
            facing = Camera.CameraInfo.CAMERA_FACING_BACK
            orientation = 90
        })
        KeyedScanActivity.apiKey = "clientkey:API_KEY"
    }

    @Test
    fun registeredLabelEndsOnItsResultScreen() {
        // The scanned SLID text 1a2b3c is expected back as slid 1A2B3C, in upper case, together
        // with the result and campaign URLs the server sends for it.
        val result = scanResultOf(scan(frameWithCode("SLID:1a2b3c")))
        assertEquals(AuthenticationResult.AUTHENTIC, result.authenticationResult)
        assertTrue(result.isAuthentic)
        assertEquals("1A2B3C", result.slid)
        assertEquals("https://campaigns.vendor.example/result/1a2b3c", result.resultUrl)
        assertEquals("https://campaigns.vendor.example/summer", result.campaignUrl)
    }

    @Test
    fun serverErrorEndsOnTheErrorScreen() {
        // With this key the server answers with an error, which must end on the error screen
        // rather than a result.
        KeyedScanActivity.apiKey = "clientkey:NOT_ISSUED"
        assertTrue(scan(frameWithCode("SLID:1a2b3c")) is AvResultErrorFragment)
    }

    @Test
    fun newIntentIsKeptAndBackKeepsTheScanScreen() {
        val controller = Robolectric.buildActivity(KeyedScanActivity::class.java).setup()
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        val newIntent = Intent("scan-again")
        // Delivers a second intent to the running activity; activity.intent must be the new one
        // afterwards.
        controller.newIntent(newIntent)
        assertSame(newIntent, activity.intent)

        // What the system calls for the back key.
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.content_frame) is ScanFragment)
    }

    @Test
    fun screenLooksForTheLabelUntilACodeIsInView() {
        val main = shadowOf(Looper.getMainLooper())
        val camera = startCamera()
        val instruction = activity.findViewById<TextView>(R.id.tvScanProgress)
        awaitMain("ready to scan") { instruction.text.toString() == activity.getString(R.string.ScanInstructionFindingLabel) }
        // Twenty uniform frames with no code in them: the instruction must stay on finding the
        // label.
        repeat(20) {
            // 640 * 480 * 3 / 2 = 460800 bytes, a full luma plane plus a chroma plane of half that
            // size, which is the NV21 layout at 640 by 480.
            shadowOf(camera).invokePreviewCallback(ByteArray(640 * 480 * 3 / 2) { 200.toByte() })
            main.idle()
            Thread.sleep(20)
        }
        assertEquals(activity.getString(R.string.ScanInstructionFindingLabel), instruction.text.toString())

        // A small code is far away. One main-thread task at a time, so the rating shows before the result follows.
        val far = frameWithCode("SLID:1a2b3c", 90)
        val deadline = System.currentTimeMillis() + 10_000
        while (instruction.text.toString() != activity.getString(R.string.ScanInstructionLabelTooFarAway)) {
            assertTrue("no rating for the code", System.currentTimeMillis() < deadline)
            shadowOf(camera).invokePreviewCallback(far)
            // Running one task at a time lets the test see the too-far rating before a later task
            // replaces it with the result; when the looper is empty it waits 10 ms for the scan
            // thread.
            if (main.isIdle) Thread.sleep(10) else main.runOneTask()
        }
        // The scan ends here, so none of its work is left for the next test.
        feedUntilReplaced(camera, far)
    }

    @Test
    fun cameraStoppedBeforeItsSurfaceIsNotOpenedLater() {
        val controller = Robolectric.buildActivity(KeyedScanActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = controller.get().supportFragmentManager.findFragmentById(R.id.content_frame) as ScanFragment
        // Reflection down to the camera session; the names must match the private fields of the
        // scan fragment and its camera controller.
        val session = fragment.field("cameraController").field("session")
        val holder = shadowOf((session as LegacyCameraSession).surfaceView).fakeSurfaceHolder
        // Pausing stops the scan screen while it still has no surface.
        controller.pause()
        // The surface appears only after the scan screen let its camera go.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // The late surface callback must not open a camera, so the session's camera field stays
        // null.
        assertNull(session.field("camera"))
    }

    /** Starts the activity and opens the camera of its scan screen. */
    private fun startCamera(): Camera {
        activity = Robolectric.buildActivity(KeyedScanActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.content_frame) as ScanFragment
        // Robolectric creates no surface: the test tells the preview's holder callbacks, as the system would.
        val surfaceView = fragment.requireView().findViewById<FrameLayout>(R.id.flCameraPreview).getChildAt(0) as SurfaceView
        val holder = shadowOf(surfaceView).fakeSurfaceHolder
        // Iterates a copy of the callback list, so a callback that adds or removes holder
        // callbacks during surfaceCreated does not disturb the loop.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // The open Camera is kept in the session's camera field; the cast fails if the surface
        // callback opened none.
        return fragment.field("cameraController").field("session").field("camera") as Camera
    }

    /** Starts the activity, opens the camera and feeds it the frame until another screen replaces the scan. */
    private fun scan(frame: ByteArray): Fragment = feedUntilReplaced(startCamera(), frame)

    private fun feedUntilReplaced(camera: Camera, frame: ByteArray): Fragment {
        val main = shadowOf(Looper.getMainLooper())
        // Gives the scan 20 seconds, with one frame and a full looper drain about every 20 ms,
        // before it fails.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            val shown = activity.supportFragmentManager.findFragmentById(R.id.content_frame)!!
            // Returns the first fragment that is not the scan screen, whether a result screen or
            // an error screen.
            if (shown !is ScanFragment) return shown
            shadowOf(camera).invokePreviewCallback(frame)
            main.idle()
            Thread.sleep(20)
        }
        fail("the scan screen was not replaced")
        // fail always throws; this throw only satisfies the Fragment return type.
        throw AssertionError()
    }

    private fun scanResultOf(screen: Fragment): AvScanResult {
        assertTrue(screen is AvResultFragment)
        // The result screen carries its AvScanResult as the serializable scanResult argument.
        return screen.requireArguments().getSerializable("scanResult") as AvScanResult
    }

    /** An NV21 frame of the default preview size holding a QR code of about [size] pixels with the text. */
    private fun frameWithCode(text: String, size: Int = 280, width: Int = 640, height: Int = 480): ByteArray {
        // ZXing returns a matrix of at least size by size that includes the quiet zone, so its own
        // width and height are used below.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // Luma 200 everywhere and neutral chroma 128 give a flat light grey frame.
        val frame = ByteArray(width * height * 3 / 2) { if (it < width * height) 200.toByte() else 128.toByte() }
        // Centers the code: with size 280, left = (640 - 280) / 2 = 180 and top = (480 - 280) / 2
        // = 100.
        val left = (width - matrix.width) / 2
        val top = (height - matrix.height) / 2
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            // Set modules become luma 0, black, at row top + y and column left + x of the luma
            // plane; the chroma is left as it was.
            if (matrix[x, y]) frame[(top + y) * width + left + x] = 0
        }
        return frame
    }

    private fun Any?.field(name: String): Any? {
        // Walks the class and its superclasses to the first one that declares the field, so
        // inherited private fields are found too; first throws NoSuchElementException when none
        // does.
        val owner = generateSequence<Class<*>>(this!!.javaClass) { it.superclass }
            .first { c -> c.declaredFields.any { it.name == name } }
        return owner.getDeclaredField(name).apply { isAccessible = true }.get(this)
    }
}

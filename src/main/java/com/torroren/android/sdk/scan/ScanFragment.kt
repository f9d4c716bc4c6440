/*
 * Runs the scan screen from the permission check to the result. onCreate reads branding and scan
 * config from the arguments, and onViewCreated builds the viewfinder for the configured design
 * plus both instruction views. Each onResume starts the camera once permission is granted. The
 * viewfinder reports the region of interest, which sets the camera focus and crops frames.
 * onCameraReady creates the session, onFrame feeds it, and its callbacks drive the views and the
 * flow delegate. stopScan, from onPause or the end of a session, tears everything down so the next
 * resume starts afresh.
 */
package com.torroren.android.sdk.scan

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.RectF
import android.location.Location
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.integration.IAvFlowDelegate
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.android.sdk.integration.dtos.AvScanResult
import com.torroren.android.sdk.scan.camera.CameraCallback
import com.torroren.android.sdk.scan.camera.CameraController
import com.torroren.android.sdk.scan.camera.focus.CameraFocusArea
import com.torroren.android.sdk.scan.device.DeviceProfiles
import com.torroren.android.sdk.scan.overlay.AssistedBracketView
import com.torroren.android.sdk.scan.session.AvScanSession
import com.torroren.android.sdk.scan.session.CaptureInfo
import com.torroren.android.sdk.scan.session.DistanceRating
import com.torroren.android.sdk.scan.session.IScanSessionDelegate
import com.torroren.android.sdk.scan.session.ScanSession
import com.torroren.android.sdk.scan.session.avas.AvasCameraInfo
import com.torroren.android.sdk.scan.session.avas.AvasDeviceMapBuilder
import com.torroren.android.sdk.scan.session.location.LocationProvider
import com.torroren.android.sdk.scan.ui.ScanInstructionView
import com.torroren.android.sdk.scan.ui.ScanProgressController
import com.torroren.android.sdk.scan.v.BracketOverlay
import com.torroren.android.sdk.scan.viewfinder.BracketScanOverlay
import com.torroren.android.util.display.DisplayUtils
import com.torroren.avas.dtos.LabelData
import com.torroren.avcore.dtos.AuthenticationResult
import com.torroren.avcore.dtos.FrameEncoding
import com.torroren.avcore.dtos.Viewport
import java.net.URL
import java.util.Locale

/**
 * The scan screen: runs the camera, the viewfinder of the configured scan design, the instruction
 * views and a scan session, and hands the session's result or error to the flow delegate.
 *
 * Session and camera callbacks arrive on other threads; every UI step is posted to the main thread.
 */
open class ScanFragment : Fragment(), IScanSessionDelegate, CameraCallback {

    /**
     * Read from the arguments in onCreate; touching either earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var branding: AvBranding
    protected lateinit var scanConfig: AvScanConfig
    /**
     * Set by subclasses in onAttach from the host activity; every outcome of the scan, including a
     * refused camera permission, is reported here.
     */
    lateinit var flowDelegate: IAvFlowDelegate

    lateinit var viewfinder: BracketOverlay
    var scanTopInstructionsView: ScanInstructionView? = null
    var scanBottomInstructionsView: ScanProgressController? = null
    /**
     * Shows the centre progress bar while the session connects.
     */
    var showCenterLoadingBar = true

    /**
     * Session and camera callbacks are posted through this handler to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var cameraController: CameraController? = null
    private var session: ScanSession? = null
    private var locationProvider: LocationProvider? = null
    private var flCameraPreview: FrameLayout? = null
    private var pbLoadingScanCenter: ProgressBar? = null
    /**
     * The viewfinder's region in the frame, normalised; null until the viewfinder measured it.
     */
    @Volatile
    private var regionOfInterest: RectF? = null

    /**
     * Registered while the fragment is constructed, as the result API requires. A granted
     * permission starts the scan, and a refused one ends the flow with CAMERA_UNAVAILABLE.
     */
    private val cameraPermissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                startScan()
            } else {
                flowDelegate.avUnrecoverableError(IAvFlowDelegate.AvScanError.CAMERA_UNAVAILABLE)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both keys are written by AvScanFragment.newInstance; a fragment without arguments throws
        // here, and a missing key fails the cast.
        val args = requireArguments()
        branding = args.getSerializable("branding") as AvBranding
        scanConfig = args.getSerializable("scanConfig") as AvScanConfig
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.av_fragment_scan, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = requireContext()
        flCameraPreview = view.findViewById(R.id.flCameraPreview)
        pbLoadingScanCenter = view.findViewById(R.id.pbLoadingScanCenter)

        val ivBracketCheck = view.findViewById<ImageView>(R.id.ivBracketCheck)
        val rlCameraSlit = view.findViewById<RelativeLayout>(R.id.rlCameraSlit)
        val rlBracketLoading = view.findViewById<RelativeLayout>(R.id.rlBracketLoading)
        val rlBracketPreview = view.findViewById<RelativeLayout>(R.id.rlBracketPreview)
        val displayRotation = DisplayUtils.getDisplayRotation(ctx)
        // CHEQUE_CARD_BACK gets the bracket overlay; every other design gets the assisted bracket,
        // with the scan assistant only for GENERIC_WITH_SCAN_ASSISTANT.
        viewfinder = when (scanConfig.scanDesign()) {
            AvScanConfig.AvScanDesign.CHEQUE_CARD_BACK -> BracketScanOverlay(
                ctx, displayRotation, branding, ivBracketCheck, rlCameraSlit, rlBracketLoading, rlBracketPreview
            )
            else -> AssistedBracketView(
                ctx, displayRotation, branding,
                scanConfig.scanDesign() == AvScanConfig.AvScanDesign.GENERIC_WITH_SCAN_ASSISTANT,
                ivBracketCheck, rlCameraSlit, rlBracketLoading, rlBracketPreview
            )
        }
        viewfinder.animationEnabled = scanConfig.isVisualFeedbackEnabled(ctx)

        scanTopInstructionsView = ScanInstructionView(
            ctx, scanConfig, branding,
            view.findViewById(R.id.rlScanInstruction),
            view.findViewById(R.id.tvScanInstruction)
        )
        scanBottomInstructionsView = ScanProgressController(
            ctx, scanConfig, branding,
            view.findViewById(R.id.rlScanProgress),
            view.findViewById(R.id.tvInitialConnecting),
            view.findViewById(R.id.pbScanProgress),
            view.findViewById(R.id.pbScanNetwork),
            view.findViewById(R.id.tvScanProgress)
        )
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so a permission withdrawn while paused is asked for again
        // before the camera opens.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startScan()
        } else {
            cameraPermissionRequest.launch(Manifest.permission.CAMERA)
        }
    }

    override fun onPause() {
        stopScan()
        super.onPause()
    }

    private fun startScan() {
        // Makes a second start do nothing while a camera is running, e.g. when the permission
        // result and onResume both arrive.
        if (cameraController != null) return
        val controller = CameraController(requireContext(), scanConfig.cameraConfig(), this)
        // The failed controller is not kept, so the next resume tries again.
        if (!controller.startCamera()) {
            flowDelegate.avUnrecoverableError(IAvFlowDelegate.AvScanError.CAMERA_UNAVAILABLE)
            return
        }
        cameraController = controller
        val preview = controller.previewView ?: return
        flCameraPreview?.addView(preview)

        // The preview must be attached before the scan starts: the entry animation measures the
        // region against it.
        viewfinder.attachCameraPreview(preview) { roi ->
            regionOfInterest = roi
            // The focus area is the region's centre and size, e.g. a region from (0.1, 0.3) to
            // (0.9, 0.7) gives centre (0.5, 0.5) and size 0.8 by 0.4.
            cameraController?.setFocusAreas(
                listOf(
                    CameraFocusArea(
                        roi.centerX().toDouble(), roi.centerY().toDouble(),
                        roi.width().toDouble(), roi.height().toDouble()
                    )
                )
            )
        }
        // Posted to the slit view so it runs after layout; the check skips it when stopScan ran in
        // between.
        view?.findViewById<View>(R.id.rlCameraSlit)?.post {
            if (cameraController != null) viewfinder.onScanStarted()
        }
        ScanViewUpdater(this).run()

        // Created once per start; each fix goes to whatever session exists at that moment and is
        // dropped while there is none.
        if (locationProvider == null) {
            locationProvider = LocationProvider(requireActivity()) { location: Location ->
                session?.onLocationChanged(location)
            }.apply { startLocationUpdates() }
        }
    }

    private fun stopScan() {
        // The delegate is cleared first by stop(), so no callback arrives afterwards.
        session?.stop()
        // Every step tolerates a scan that never started, such as a pause while the permission
        // dialog is open.
        session = null
        cameraController?.stopCamera()
        cameraController = null
        flCameraPreview?.removeAllViews()
        viewfinder.reset()
        // Cleared so that frames of the next start use the whole frame until the viewfinder
        // reports a new region.
        regionOfInterest = null
        locationProvider?.stopLocationUpdates()
        locationProvider = null
    }

    private fun runOnMain(action: () -> Unit) {
        // Handler.post always queues, so even a callback already on the main thread runs later,
        // never inline.
        mainHandler.post {
            // A fragment that left the screen meanwhile ignores late callbacks.
            if (isAdded) action()
        }
    }

    //////////////////////////////////////////////////////////////////////
    ///                      CameraCallback methods                     /
    //////////////////////////////////////////////////////////////////////

    override fun onCameraReady(
        cameraInfo: AvasCameraInfo?,
        camerasAvailable: List<AvasCameraInfo>?,
        previewWidth: Int,
        previewHeight: Int
    ) = runOnMain {
        // Ignores a repeated ready signal and one arriving after stopScan, so a second session is
        // never created while one exists.
        if (session != null || cameraController == null) return@runOnMain
        if (cameraInfo == null) {
            cameraProblemCallback("No camera information.")
            return@runOnMain
        }
        val ctx = requireContext()
        // A missing camera list falls back to a list holding just the selected camera.
        val deviceMapBuilder = AvasDeviceMapBuilder(ctx, scanConfig, cameraInfo, camerasAvailable ?: listOf(cameraInfo))
        session = AvScanSession(ctx, this, scanConfig, deviceMapBuilder).also { it.start() }
    }

    override fun cameraProblemCallback(message: String) = runOnMain {
        // The message is not passed on; every camera problem reaches the host as
        // CAMERA_UNAVAILABLE.
        flowDelegate.avUnrecoverableError(IAvFlowDelegate.AvScanError.CAMERA_UNAVAILABLE)
    }

    /**
     * Runs on the camera's thread rather than being posted, reading the session and the volatile
     * region directly. Frames that arrive before the session exists are dropped.
     */
    override fun onFrame(frameEncoding: FrameEncoding, data: ByteArray, width: Int, height: Int, captureInfo: CaptureInfo) {
        val current = session ?: return
        // Devices whose profile says so are scanned on the whole frame, the others on the
        // viewfinder's region once it is known.
        val useEntireFrame = DeviceProfiles.findDeviceProfile().deviceConfig.scanSettings?.useEntireYuvFrameForScan == true
        // The whole frame is used when the device profile asks for it, or while no region is known
        // yet.
        val roi = regionOfInterest.takeUnless { useEntireFrame } ?: RectF(0f, 0f, 1f, 1f)
        // Viewport takes the frame size in pixels and the normalised region, e.g. 1920x1080 with a
        // region from (0.1, 0.3) to (0.9, 0.7) gives Viewport(1920, 1080, 0.1, 0.3, 0.8, 0.4).
        val viewport = Viewport(width, height, roi.left, roi.top, roi.width(), roi.height())
        // The whole buffer is passed, from offset 0 for data.size bytes.
        current.onFrameEncoded(frameEncoding, data, 0, data.size, viewport, captureInfo)
    }

    //////////////////////////////////////////////////////////////////////
    ///                   IScanSessionDelegate methods                  /
    //////////////////////////////////////////////////////////////////////

    override fun scanSessionReadyToScan() = runOnMain {
        // The centre spinner is hidden once the session can scan, and both instruction views
        // switch to the label search.
        pbLoadingScanCenter?.visibility = View.GONE
        scanTopInstructionsView?.setScanState(ScanState.FindingLabel)
        scanBottomInstructionsView?.setScanState(ScanState.FindingLabel)
        flowDelegate.avReadyToScan()
    }

    override fun scanSessionLabelDetected(distance: DistanceRating?) = runOnMain {
        // The same rating, which may be null, goes to the viewfinder and to both instruction
        // views.
        viewfinder.handleEvent(distance)
        scanTopInstructionsView?.updateDistanceRating(distance)
        scanBottomInstructionsView?.updateDistanceRating(distance)
    }

    override fun scanSessionAdjustExposure(exposureTarget: Double, unit: String) = runOnMain {
        // A relative target is measured by the core against the current exposure; any other unit
        // is an absolute EV value.
        if (unit == "relative") {
            cameraController?.adjustExposure(exposureTarget)
        } else {
            cameraController?.setExposure(exposureTarget)
        }
    }

    override fun scanSessionTorchSwitch(targetState: Boolean) = runOnMain {
        cameraController?.setTorch(targetState)
    }

    override fun scanSessionAuthenticationStarted(labelData: LabelData) = runOnMain {
        // The label id that is shown and reported is its slid in base 36, upper-cased with
        // Locale.ROOT so locale rules do not change letters, e.g. 46655 becomes "ZZZ".
        val slid = labelData.slid.toString(36).uppercase(Locale.ROOT)
        viewfinder.showMessage(slid)
        flowDelegate.avScanningLabel(slid)
    }

    override fun scanSessionWillCompleteWithResult(authenticationResult: AuthenticationResult) = runOnMain {
        val ctx = requireContext()
        scanTopInstructionsView?.setScanState(ScanState.AuthenticationFinished)
        scanBottomInstructionsView?.setScanState(ScanState.AuthenticationFinished)
        // The result is animated with an empty completion callback; the session's final result
        // arrives separately in scanSessionDidCompleteWithResult.
        viewfinder.showResult(authenticationResult) {}
        if (scanConfig.isAcousticFeedbackEnabled(ctx)) {
            // MediaPlayer.create returns null when the sound cannot be played, which skips it; the
            // player releases itself when done.
            MediaPlayer.create(ctx, branding.scanDoneSound(ctx))?.apply {
                setOnCompletionListener { it.release() }
                start()
            }
        }
        if (scanConfig.isHapticFeedbackEnabled(ctx)) {
            val vibrator = ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Vibrates for 200 ms at default amplitude; the branch below uses the older
                // duration-only call on versions before Android 8.0.
                vibrator?.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(200)
            }
        }
    }

    override fun scanSessionDidCompleteWithResult(scanResult: AvScanResult) = runOnMain {
        // The scan is stopped before the delegate is told, so camera and session are closed before
        // the host moves on.
        stopScan()
        flowDelegate.avScanDidCompleteWithResult(scanResult)
    }

    override fun scanSessionConnectionLostError() = runOnMain {
        stopScan()
        // A lost connection is reported with the generic UNKNOWN error.
        flowDelegate.avUnrecoverableError(IAvFlowDelegate.AvScanError.UNKNOWN)
    }

    override fun scanSessionUnexpectedError(error: IAvFlowDelegate.AvScanError, errorMessage: String, errorUrl: URL?) =
        runOnMain {
            stopScan()
            // The session's own error and optional URL are passed on unchanged.
            flowDelegate.avUnrecoverableError(error, errorUrl)
        }
}

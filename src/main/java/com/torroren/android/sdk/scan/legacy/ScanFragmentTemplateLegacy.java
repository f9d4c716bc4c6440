/*
 * Runs one scan on the legacy core. On resume it checks the camera permission, asks once about
 * location, opens the camera and starts the core; on pause it tears these down in reverse order.
 * The scanning flag guards both paths, so a start runs once until the next stop. Camera frames are
 * queued on one worker thread for the core, the camera's start brings up the scan-frame overlay,
 * and initBracketAnimationFinished starts periodic refocusing and tells the flow delegate the
 * screen is ready. Core callbacks turn results into a result animation and failures into flow
 * delegate errors.
 */
package com.torroren.android.sdk.scan.legacy;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.torroren.android.elsewedy.R;
import com.torroren.android.sdk.commons.callbacks.FinishCallback;
import com.torroren.android.sdk.commons.settings.AvSdkSettings;
import com.torroren.android.sdk.integration.IAvFlowDelegate;
import com.torroren.android.sdk.integration.configs.AvBranding;
import com.torroren.android.sdk.integration.configs.AvScanConfig;
import com.torroren.android.sdk.integration.dtos.AvScanResult;
import com.torroren.android.sdk.scan.camera.camera2.CameraController;
import com.torroren.android.sdk.scan.camera2.CameraDelegate;
import com.torroren.android.sdk.scan.result.flow.ScanFlowDelegate;
import com.torroren.android.sdk.scan.session.legacy.CoreDelegateLegacy;
import com.torroren.android.sdk.scan.session.legacy.CoreLegacy;
import com.torroren.android.sdk.scan.session.location.service.ServiceControl;
import com.torroren.android.sdk.scan.u.PermissionInfoDialog;
import com.torroren.android.sdk.scan.ui.overlay.ScanOverlayController;
import com.torroren.avcore.legacy.dtos.StateLegacy;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;

/**
 * Scan screen on the legacy core: camera preview, scan frame, torch, permissions, the core session and the result
 * animation. Subclasses in the generated style bind the views, set the core beans and move the callbacks onto the
 * main thread; use them, not this class.
 */
public class ScanFragmentTemplateLegacy extends Fragment implements ScanFlowDelegate {

    /**
     * Argument keys read in onCreate; requireArguments throws when the fragment was given no
     * arguments.
     */
    public static final String BRANDING = "branding";
    public static final String SCAN_CONFIG = "scanConfig";

    /** Time between two refocuses on the scan frame. */
    private static final long FOCUS_INTERVAL_MS = 3000;

    protected CoreLegacy coreControlLegacy;
    protected CoreDelegateLegacy coreDelegate;
    protected ServiceControl serviceControl;
    protected IAvFlowDelegate flowDelegate;
    public CameraController cameraControlLegacy;
    protected ScanOverlayController viewfinderLegacy;
    /**
     * The requested torch state: it is applied again when the camera starts, reset to off on stop,
     * and drives the menu icon.
     */
    protected boolean isTorchOn;

    protected AvBranding branding;
    public AvScanConfig scanConfig;

    protected RelativeLayout rlBracketPreview;
    protected FrameLayout flCameraPreview;
    protected RelativeLayout rlBracketLoading;
    protected RelativeLayout rlCameraSlit;
    protected RelativeLayout rlIntro;
    protected ImageView ivTopBarIcon;
    protected RelativeLayout rlTopBar;
    protected FrameLayout flScanView;
    protected ImageView ivBracketCheck;

    /**
     * Both launchers are created in onCreate, because the activity result API needs them
     * registered before the fragment is started.
     */
    private ActivityResultLauncher<String> locationPermissionLauncher;
    private ActivityResultLauncher<String> cameraPermissionLauncher;
    /**
     * Null until the options menu is created, which is why updateTorchIcon checks it.
     */
    private Menu menu;
    /**
     * A single thread, so frames reach the core one at a time and in camera order; it is shut down
     * in onDestroy.
     */
    private ExecutorService frameWorker;
    /**
     * Main-looper handler, so refocus runs on the UI thread, where the overlay lives.
     */
    private final Handler focusHandler = new Handler(Looper.getMainLooper());
    /**
     * Posts itself again every FOCUS_INTERVAL_MS until removeCallbacks stops it; while the overlay
     * is still null, as before showBracket, only the new post happens.
     */
    private final Runnable refocus = new Runnable() {
        @Override
        public void run() {
            if (viewfinderLegacy.getOverlay() != null) {
                viewfinderLegacy.getOverlay().updateFocusArea(cameraControlLegacy);
            }
            focusHandler.postDelayed(this, FOCUS_INTERVAL_MS);
        }
    };
    /**
     * True from the moment a start commits until stopScanService; it is cleared again if the
     * camera fails to open.
     */
    private boolean scanning;
    // Set once the camera is refused for good: asking again would be answered at once, on every resume.
    private boolean cameraPermissionRefused;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The flow delegate is taken from the host activity only when that activity implements
        // IAvFlowDelegate.
        if (getActivity() instanceof IAvFlowDelegate) {
            flowDelegate = (IAvFlowDelegate) getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        branding = (AvBranding) requireArguments().getSerializable(BRANDING);
        scanConfig = (AvScanConfig) requireArguments().getSerializable(SCAN_CONFIG);
        locationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                new LocationPermissionResultCallback(this));
        // When granted, the start is tried again. A refusal with no rationale to show means the
        // system will no longer ask, so the flag stops further requests and a dialog offers the
        // app settings; a plain refusal leaves the next resume to ask again.
        cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            if (granted) {
                startScanServiceInternal();
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                cameraPermissionRefused = true;
                PermissionInfoDialog.buildPermissionInfoDialog(requireContext(), branding,
                        getString(R.string.av_camera_permission_title), getString(R.string.av_camera_permission_message),
                        getString(R.string.av_camera_permission_settings), getString(R.string.av_camera_permission_cancel),
                        new OpenAppSettingsAction(this), ResetAction.INSTANCE);
            }
        });
        // One camera controller per fragment instance; the overlay controller, by contrast, is
        // replaced on every stop.
        viewfinderLegacy = new ScanOverlayController();
        cameraControlLegacy = new CameraController();
        frameWorker = Executors.newSingleThreadExecutor();
    }

    /** The views are bound: from now until they go, this screen takes the core's callbacks. */
    protected void init() {
        // From here the core delegate reports to this fragment until onDestroyView clears it.
        coreDelegate.setFlowController(this);
        rlTopBar.setBackgroundColor(branding.fragmentBackgroundTitle(requireContext()));
        ivTopBarIcon.setImageResource(branding.scanLogo(requireContext()));
        flCameraPreview.setOnClickListener(new CameraControlClickListener(this));
        ivBracketCheck.setVisibility(View.INVISIBLE);
        rlBracketLoading.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
        // The torch item is hidden on devices without a flash; updateTorchIcon then matches the
        // icon to isTorchOn.
        menu.findItem(R.id.menu_action_torch_on_off).setVisible(
                requireContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
        updateTorchIcon();
    }

    protected boolean onTorchOnOffClicked() {
        setTorch(!isTorchOn);
        return true;
    }

    public void setTorch(boolean value) {
        // The camera is switched first, then the flag and icon follow; cameraStartedCallback
        // applies the flag again once a camera is open.
        cameraControlLegacy.setTorch(value);
        isTorchOn = value;
        updateTorchIcon();
    }

    private void updateTorchIcon() {
        if (menu != null) {
            menu.findItem(R.id.menu_action_torch_on_off).setIcon(isTorchOn ? R.drawable.av_ic_torch_on : R.drawable.av_ic_torch_off);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startScanService();
    }

    @Override
    public void onPause() {
        stopScanService();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The registration is cleared only if it still points here, so another screen registered
        // since init keeps it.
        if (coreDelegate.getFlowController() == this) {
            coreDelegate.setFlowController(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The worker takes no new frames from now on, but frames already queued still run.
        frameWorker.shutdown();
        super.onDestroy();
    }

    protected void startScanService() {
        // Overridable entry used by onResume; the camera permission callback calls the final
        // method directly.
        startScanServiceInternal();
    }

    /**
     * Asks for the camera and (once) for the location, then opens the camera and starts the core. A second call
     * while scanning does nothing.
     */
    final void startScanServiceInternal() {
        if (scanning) {
            return;
        }
        Context context = requireContext();
        // Without the camera nothing else runs: a request is launched unless the permission was
        // refused for good, and the launcher callback calls this method again when it is granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!cameraPermissionRefused) {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
            }
            return;
        }
        AvSdkSettings settings = new AvSdkSettings(context);
        boolean locationGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Location is optional: the explanation dialog appears only while the permission is
        // neither granted nor recorded as denied in the SDK settings, and this call then returns
        // without scanning until a later call.
        if (!locationGranted && !settings.isLocationPermissionDenied()) {
            PermissionInfoDialog.buildPermissionInfoDialog(context, branding,
                    getString(R.string.av_location_permission_title), getString(R.string.av_location_permission_message),
                    getString(R.string.av_location_permission_allow), getString(R.string.av_location_permission_deny),
                    () -> {
                        locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
                        return Unit.INSTANCE;
                    },
                    new DenyLocationAction(this, settings));
            return;
        }
        // Set before the camera is opened; cleared again on a failed open, so a later resume can
        // try once more.
        scanning = true;
        // The location service runs only with the permission; without it the scan still goes on.
        if (locationGranted) {
            serviceControl.start(requireActivity());
        }
        // When open reports false, the flow ends with CAMERA_UNAVAILABLE and the preview and core
        // are never started.
        if (!cameraControlLegacy.open(requireActivity(), scanConfig.cameraConfig(), new FrameCallback(this))) {
            scanning = false;
            flowDelegate.avUnrecoverableError(IAvFlowDelegate.AvScanError.CAMERA_UNAVAILABLE, null);
            return;
        }
        // The preview view is added only after a successful open, and the core starts last, with
        // the camera controller as its camera.
        flCameraPreview.addView(cameraControlLegacy.getPreviewView());
        coreControlLegacy.start(scanConfig, coreDelegate, cameraControlLegacy);
    }

    private void stopScanService() {
        // The guard makes a stop without a running scan do nothing, as when onPause follows an
        // error that already stopped it.
        if (!scanning) {
            return;
        }
        // Teardown goes location service, refocus timer, core, preview view, camera, then the
        // torch flag and icon back to off.
        scanning = false;
        serviceControl.stop();
        focusHandler.removeCallbacks(refocus);
        coreControlLegacy.stop();
        flCameraPreview.removeView(cameraControlLegacy.getPreviewView());
        cameraControlLegacy.release();
        isTorchOn = false;
        updateTorchIcon();
        if (viewfinderLegacy.getOverlay() != null) {
            rlBracketPreview.removeView(viewfinderLegacy.getOverlay());
        }
        // the controller builds its frame only once, so each camera start gets a new one
        viewfinderLegacy = new ScanOverlayController();
    }

    protected void showBracket() {
        // Builds the overlay over rlIntro for the camera config, puts it over the preview and
        // starts its animation with this fragment.
        viewfinderLegacy.createOverlay(requireActivity(), rlIntro, scanConfig.cameraConfig());
        rlBracketPreview.addView(viewfinderLegacy.getOverlay());
        viewfinderLegacy.startAnimation(this);
    }

    /** The scan frame is in place and the viewport set: frames now reach the core. */
    public void initBracketAnimationFinished() {
        // Refocusing starts here, the first time after FOCUS_INTERVAL_MS and then at every
        // interval.
        updateCameraFocusTimer();
        flowDelegate.avReadyToScan();
    }

    protected void updateCameraFocusTimer() {
        // Removing before posting keeps at most one refocus pending; each call restarts the 3000
        // ms wait.
        focusHandler.removeCallbacks(refocus);
        focusHandler.postDelayed(refocus, FOCUS_INTERVAL_MS);
    }

    /** Called on the main thread for each camera frame. */
    protected void onCameraFrame() {
    }

    @Override
    public void findingLabel() {
        // A new search hides any result image left from before.
        ivBracketCheck.setVisibility(View.INVISIBLE);
    }

    @Override
    public void authenticating(String slid) {
        // a standard 2D code has no label id
        if (slid != null) {
            flowDelegate.avScanningLabel(slid);
        }
    }

    @Override
    public void labelDetected() {
        // Each detection pushes the next refocus back by a full 3000 ms, so focus is not moved
        // while labels keep being detected.
        updateCameraFocusTimer();
    }

    @Override
    public void showUsabilityId() {
    }

    @Override
    public void networkBusyStateChanged(boolean isBusy, StateLegacy currentCoreState) {
        rlBracketLoading.setVisibility(isBusy ? View.VISIBLE : View.GONE);
    }

    @Override
    public void authenticationCompleted(AvScanResult scanResult) {
        // The four listed outcomes go to the result animation; every other outcome gets the blue
        // cross. Both finish with the result when the animation ends.
        switch (scanResult.getAuthenticationResult()) {
            case AUTHENTIC:
            case NOT_AUTHENTIC:
            case COUNTERFEIT:
            case CONTRADICTING_EVIDENCE:
                onShowAnimateResultEvent(scanResult, true);
                break;
            default:
                showAnimatedErrorResult(scanResult, true);
        }
    }

    public void onShowAnimateResultEvent(AvScanResult scanResult, boolean playSoundAndVibrate) {
        // The check image is used only when isAuthentic is true; otherwise the red cross is shown.
        animateForResult(scanResult.isAuthentic() ? branding.bracketCheck(requireContext()) : branding.bracketCrossRed(requireContext()),
                new FinishWithResult(this, scanResult), playSoundAndVibrate);
    }

    public void showAnimatedErrorResult(AvScanResult scanResult, boolean playSoundAndVibrate) {
        animateForResult(branding.bracketCrossBlue(requireContext()), new FinishWithResult(this, scanResult), playSoundAndVibrate);
    }

    /**
     * Pops the result image over the scan frame and fades it out, with the scan-done sound and a vibration as the
     * scan config allows; the callback runs when the animation has ended.
     */
    protected void animateForResult(int backgroundResource, final FinishCallback callback, boolean playSoundAndVibrate) {
        Context context = requireContext();
        ivBracketCheck.setBackgroundResource(backgroundResource);
        ivBracketCheck.setVisibility(View.VISIBLE);
        AnimatorSet set = new AnimatorSet();
        // The five scale values spread evenly over 1400 ms, 350 ms apart: the image grows from 0
        // to 1.2 by 350 ms, settles to 1 by 700, holds until 1050, then grows to 4 by 1400 while
        // the alpha falls from 1 to 0.
        set.playTogether(
                ObjectAnimator.ofFloat(ivBracketCheck, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(ivBracketCheck, "scaleX", 0f, 1.2f, 1f, 1f, 4f),
                ObjectAnimator.ofFloat(ivBracketCheck, "scaleY", 0f, 1.2f, 1f, 1f, 4f));
        set.setDuration(1400);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The image is hidden before the callback, so it is gone when the callback runs.
                ivBracketCheck.setVisibility(View.INVISIBLE);
                callback.onFinished();
            }
        });
        set.start();
        if (playSoundAndVibrate) {
            if (scanConfig.isAcousticFeedbackEnabled(context)) {
                // Each sound gets its own player, released when playback completes.
                MediaPlayer player = MediaPlayer.create(context, branding.scanDoneSound(context));
                // create() gives null when the sound cannot be played
                if (player != null) {
                    player.setOnCompletionListener(MediaPlayer::release);
                    player.start();
                }
            }
            if (scanConfig.isHapticFeedbackEnabled(context)) {
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
            }
        }
    }

    @Override
    public void connectionFailure() {
        // The scan is stopped first, then the connection-error image stays visible while the flow
        // reports UNKNOWN.
        stopScanService();
        ivBracketCheck.setBackgroundResource(branding.scanConnectionError(requireContext()));
        ivBracketCheck.setVisibility(View.VISIBLE);
        flowDelegate.avUnrecoverableError(IAvFlowDelegate.AvScanError.UNKNOWN, null);
    }

    @Override
    public void showUpdateRequired() {
        stopScanService();
        flowDelegate.avUnrecoverableError(IAvFlowDelegate.AvScanError.OUTDATED, null);
    }

    /** Comes on the core's thread. */
    @Override
    public void showUnexpectedError(String errorLog, boolean flag) {
        // Moved to the main thread, because stopScanService touches views and the focus handler.
        new Handler(Looper.getMainLooper()).post(() -> {
            stopScanService();
            flowDelegate.avUnrecoverableError(IAvFlowDelegate.AvScanError.UNKNOWN, null);
        });
    }

    public void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Camera frames go to the core on one worker thread; the camera's start shows the scan frame.
     */
    public static class FrameCallback implements CameraDelegate {
        final ScanFragmentTemplateLegacy fragment;

        public FrameCallback(ScanFragmentTemplateLegacy fragment) {
            this.fragment = fragment;
        }

        @Override
        public void cameraFrameCallback(byte[] data, com.torroren.avcore.legacy.CoreLegacy.FrameEncoding encoding, int width, int height) {
            // The frame is queued with its encoding and size, so this callback returns at once;
            // the per-frame hook runs after queueing.
            fragment.frameWorker.execute(new PostFrameRunnable(this, encoding, data, width, height));
            fragment.onCameraFrame();
        }

        @Override
        public void cameraStartedCallback(int previewWidth, int previewHeight) {
            // the torch may have been tapped before the camera opened
            fragment.setTorch(fragment.isTorchOn);
            // Each camera start builds a new overlay, because stopScanService has replaced the
            // controller since the last one.
            fragment.showBracket();
        }

        @Override
        public void cameraProblemCallback(String message) {
            // A camera failure during the session is reported as CAMERA_UNAVAILABLE, as a failed
            // open is.
            fragment.flowDelegate.avUnrecoverableError(IAvFlowDelegate.AvScanError.CAMERA_UNAVAILABLE, null);
        }
    }
}

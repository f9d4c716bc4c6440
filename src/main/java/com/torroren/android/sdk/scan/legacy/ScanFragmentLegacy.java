/*
 * Extends the legacy scan screen so the instructions panel follows the scan. Each core callback
 * first runs the base behaviour, then hands the matching state to the shared IntroAnimator
 * singleton, and each camera frame also goes to that animator. The animator is reset when the
 * panel is set up, when the core starts looking for a label and on pause, so no state from an
 * earlier scan carries over to the next one.
 */
package com.torroren.android.sdk.scan.legacy;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torroren.android.sdk.integration.dtos.AvScanResult;
import com.torroren.android.sdk.scan.intro.IntroAnimator;
import com.torroren.avcore.legacy.dtos.StateLegacy;

/**
 * The legacy scan screen with the instructions panel: icon, two lines and progress follow the core's states
 * through IntroAnimator.
 */
public class ScanFragmentLegacy extends ScanFragmentTemplateLegacy {

    public TextView tvIntro1;
    public TextView tvIntro2;
    public TextView tvInitialConnecting;
    public ImageView ivIntroView;
    public ProgressBar pbIntroView1;
    public ProgressBar pbIntroView2;

    protected void initOverride() {
        // The animator gets this fragment, the branding and the label type before initIntro resets
        // it and empties the panel.
        IntroAnimator.INSTANCE.init(this, branding, scanConfig.labelType());
        initIntro();
    }

    /** Instructions panel in its "connecting" state. */
    protected void initIntro() {
        rlIntro.setVisibility(View.VISIBLE);
        IntroAnimator.INSTANCE.reset();
        tvIntro1.setTextColor(branding.scanTextIntro1());
        tvIntro2.setTextColor(branding.scanTextIntro2());
        tvIntro1.setText(null);
        tvIntro2.setText(null);
        ivIntroView.setVisibility(View.INVISIBLE);
        tvInitialConnecting.setVisibility(View.VISIBLE);
        pbIntroView2.setVisibility(View.VISIBLE);
    }

    public void showScanState(IntroAnimator.IntroState state) {
        IntroAnimator.INSTANCE.setState(requireContext(), state);
    }

    @Override
    protected void onCameraFrame() {
        IntroAnimator.INSTANCE.onFrame(requireContext());
    }

    @Override
    public void findingLabel() {
        super.findingLabel();
        // The connecting text and spinner that initIntro showed are hidden once the core is
        // looking for a label.
        tvInitialConnecting.setVisibility(View.GONE);
        pbIntroView2.setVisibility(View.GONE);
        // The reset comes before the new state, so FindingLabel starts from a fresh animator.
        IntroAnimator.INSTANCE.reset();
        showScanState(IntroAnimator.IntroState.FindingLabel);
    }

    @Override
    public void showUsabilityId() {
        super.showUsabilityId();
        showScanState(IntroAnimator.IntroState.UsabilityIDAvailable);
    }

    @Override
    public void networkBusyStateChanged(boolean isBusy, StateLegacy currentCoreState) {
        super.networkBusyStateChanged(isBusy, currentCoreState);
        tvInitialConnecting.setVisibility(isBusy ? View.VISIBLE : View.GONE);
        pbIntroView2.setVisibility(isBusy ? View.VISIBLE : View.GONE);
    }

    @Override
    public void authenticationCompleted(AvScanResult scanResult) {
        // The completed state is shown before the base class starts the result animation, whose
        // end callback finishes with the result.
        showScanState(IntroAnimator.IntroState.AuthenticationCompleted);
        super.authenticationCompleted(scanResult);
    }

    @Override
    public void onPause() {
        super.onPause();
        IntroAnimator.INSTANCE.reset();
    }
}

/*
 * Lays an intro overlay over the scan view and holds back the scan service until the user
 * dismisses it. onResume reads the stored show-intro preference. When the preference is set, it
 * inflates the overlay into flScanView once, styles it from the branding, sizes the four images
 * and wires both buttons to dismissIntro; otherwise it starts the scan service directly.
 * Base-class calls to startScanService land on the empty override, so scanning starts here through
 * super.startScanService.
 */
package com.torroren.android.ui.scan;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torroren.android.util.display.DisplayUtils;
import com.torroren.android.elsewedy.R;
import com.torroren.android.intro.IntroPreferences;
import com.torroren.android.sdk.commons.ui.BackgroundFactory;
import com.torroren.android.sdk.integration.configs.AvBranding;
import com.torroren.android.sdk.integration.configs.AvScanConfig;
import com.torroren.android.sdk.integration.views.scan.legacy.AvScanFragmentLegacy;
import com.torroren.android.sdk.scan.legacy.ScanFragmentLegacy;

import org.androidannotations.annotations.EFragment;

@EFragment(resName = "av_fragment_scan_legacy")
public class IntroScanFragment extends AvScanFragmentLegacy
{
	protected RelativeLayout introView;
	protected Button startButton;
	protected Button dontShowButton;

	protected TextView topBarTitle;
	protected RelativeLayout topBar;

	protected View introImage1;
	protected View introImage2;
	protected View introImage3;
	protected View introImage4;

	/**
	 * Returns a ScanFragment, the subclass that binds views and collaborators; branding and scan
	 * config travel as serializable arguments under the base class's keys.
	 */
	public static IntroScanFragment newInstance(AvBranding branding, AvScanConfig scanConfig)
	{
		Bundle args = new Bundle();
		args.putSerializable(ScanFragmentLegacy.BRANDING, branding);
		args.putSerializable(ScanFragmentLegacy.SCAN_CONFIG, scanConfig);
		ScanFragment fragment = new ScanFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onResume()
	{
		IntroPreferences introPreferences = IntroPreferences.Companion.getInstance(getContext());


		if (introPreferences.getShowIntroScreen())
		{
			// If a view with id rlIntroScreen is already inside flScanView, the overlay is not
			// rebuilt, which keeps a repeated resume from stacking a second overlay.
			if (flScanView.findViewById(R.id.rlIntroScreen) == null)
			{
				// A null parent leaves the root's layout attributes unapplied, so addView gives it
				// FrameLayout default parameters.
				introView = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.intro_screen_view, null, false);

				flScanView.addView(introView);

				// These lookups search the activity's view tree, so they find the overlay's views
				// only after the addView above.
				startButton = (Button) getActivity().findViewById(R.id.btnStartScan);
				dontShowButton = (Button) getActivity().findViewById(R.id.btnDontShowAgain);

				introImage1 = getActivity().findViewById(R.id.ivIntroScreen1);
				introImage2 = getActivity().findViewById(R.id.ivIntroScreen2);
				introImage3 = getActivity().findViewById(R.id.ivIntroScreen3);
				introImage4 = getActivity().findViewById(R.id.ivIntroScreen4);

				TextView introText1 = (TextView) getActivity().findViewById(R.id.tvIntroScreen1);
				TextView introText2 = (TextView) getActivity().findViewById(R.id.tvIntroScreen2);
				TextView introText3 = (TextView) getActivity().findViewById(R.id.tvIntroScreen3);
				TextView introText4 = (TextView) getActivity().findViewById(R.id.tvIntroScreen4);

				topBar = (RelativeLayout) getActivity().findViewById(R.id.rlTopBarIntro);
				topBarTitle = (TextView) getActivity().findViewById(R.id.tvTopBarTitleIntro);

				BackgroundFactory.setButtonPrimaryColor(startButton, branding.buttonBackgroundPrimary1(getContext()), branding.buttonTextPrimary1(getContext()));
				BackgroundFactory.setButtonSecondaryColor(dontShowButton, branding.buttonBackgroundSecondary(getContext()), branding.buttonTextSecondary(getContext()));
				topBar.setBackgroundColor(branding.fragmentBackgroundTitle(getContext()));


				// Sets the top bar height to the theme's action-bar size in whole pixels, editing
				// the params in place before the first layout.
				ViewGroup.LayoutParams layoutParams = topBar.getLayoutParams();
				Context context = getContext();
				TypedValue tv = new TypedValue();
				context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
				layoutParams.height = context.getResources().getDimensionPixelSize(tv.resourceId);

				topBarTitle.setTextColor(branding.fragmentTextTitle());

				// Each image becomes a square of 40% of the screen width: a width of 1080 gives
				// 1080 / 2.5 = 432 pixels per side. The casts require each image's parent to be a
				// LinearLayout.
				int imageSize = (int) (DisplayUtils.getScreenWidth(getContext()) / 2.5f);

				LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams) introImage1.getLayoutParams();
				param1.width = imageSize;
				param1.height = imageSize;
				introImage1.setLayoutParams(param1);

				LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) introImage2.getLayoutParams();
				param2.width = imageSize;
				param2.height = imageSize;
				introImage2.setLayoutParams(param2);

				LinearLayout.LayoutParams param3 = (LinearLayout.LayoutParams) introImage3.getLayoutParams();
				param3.width = imageSize;
				param3.height = imageSize;
				introImage3.setLayoutParams(param3);

				LinearLayout.LayoutParams param4 = (LinearLayout.LayoutParams) introImage4.getLayoutParams();
				param4.width = imageSize;
				param4.height = imageSize;
				introImage4.setLayoutParams(param4);


				// Both buttons remove the overlay and start scanning; only the dont-show path
				// clears the preference.
				dontShowButton.setOnClickListener(v -> {
					dismissIntro(false);
				});
				startButton.setOnClickListener(v -> {
					dismissIntro(true);
				});
			}
		} else
		{
			// With the intro off, scanning starts at once through super, which skips the empty
			// override below.
			super.startScanService();
		}
		super.onResume();
	}

	private void dismissIntro(boolean startScan)
	{
		// After Start the preference stays set, so the next resume that finds no overlay inflates
		// it again and does not start the scan service.
		if (!startScan)
		{
			IntroPreferences introPreferences = IntroPreferences.Companion.getInstance(getContext());
			introPreferences.setShowIntroScreen(false);
		}

		// Removes the overlay added by the latest build, so the rlIntroScreen check can rebuild it
		// later.
		flScanView.removeView(introView);
		super.startScanService();
	}

	// The scan service is started explicitly once the intro is dismissed or skipped
	@Override
	protected void startScanService()
	{
	}
}

package com.torroren.android.sdk.commons.ui;

import android.app.ProgressDialog;
import android.content.Context;

import com.torroren.android.sdk.commons.ui.spinkit.style.DoubleBounce;
import com.torroren.android.sdk.integration.configs.AvBranding;

/**
 * Builds the SDK's dialogs; callers show and dismiss them.
 */
public class DialogFactory
{

	/** A non-cancelable dialog with only a spinner in the branding's primary colour (not yet shown). */
	public ProgressDialog getSimpleProgressBarDialog(Context context, AvBranding branding)
	{
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		DoubleBounce spinner = new DoubleBounce();
		spinner.setColor(branding.universalPrimary(context));
		dialog.setIndeterminateDrawable(spinner);
		return dialog;
	}
}

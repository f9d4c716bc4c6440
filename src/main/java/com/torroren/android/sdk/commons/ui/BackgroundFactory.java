package com.torroren.android.sdk.commons.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Switch;

import com.torroren.android.sdk.integration.configs.AvBranding;
import com.torroren.android.util.display.DisplayUtils;

/**
 * Builds the branded backgrounds of the SDK screens: result circles, the drawer logo plate, buttons,
 * switches and progress bars.
 */
public class BackgroundFactory
{

	/**
	 * The round plate of the result screens: an oval filled with centerColor and outlined with
	 * strokeColor, on a rectangle of backgroundColor.
	 */
	public static Drawable getRoundedFragmentDrawable(Context context, AvBranding branding, int backgroundColor,
			int centerColor, int strokeColor)
	{
		GradientDrawable background = new GradientDrawable();
		background.setColor(backgroundColor);
		GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		circle.setColor(centerColor);
		circle.setStroke(strokeWidth(context), strokeColor);
		return new LayerDrawable(new Drawable[]{background, circle});
	}

	/** The round plate behind the drawer logo, size px wide and high. */
	public static Drawable getRoundedDrawerDrawable(Context context, AvBranding branding, int backgroundColor,
			int fillColor, int strokeColor, int size)
	{
		Drawable drawable = getRoundedFragmentDrawable(context, branding, backgroundColor, fillColor, strokeColor);
		((GradientDrawable) ((LayerDrawable) drawable).getDrawable(1)).setSize(size, size);
		return drawable;
	}

	/** A filled button with rounded corners. */
	public static void setButtonPrimaryColor(Button button, int backgroundColor, int textColor)
	{
		GradientDrawable shape = roundedShape(button.getContext());
		shape.setColor(backgroundColor);
		button.setBackground(shape);
		button.setTextColor(textColor);
	}

	/** A button with rounded corners, filled with backgroundColor and outlined in its text colour. */
	public static void setButtonSecondaryColor(Button button, int backgroundColor, int textColor)
	{
		GradientDrawable shape = roundedShape(button.getContext());
		shape.setColor(backgroundColor);
		shape.setStroke(strokeWidth(button.getContext()), textColor);
		button.setBackground(shape);
		button.setTextColor(textColor);
	}

	/** Tints thumb and track with the branding's checkbox colours for the checked and unchecked states. */
	public static void setSwitchButtonColor(Context context, AvBranding branding, Switch switchButton)
	{
		ColorStateList colors = new ColorStateList(
				new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
				new int[]{branding.checkboxChecked(context), branding.checkboxUnchecked(context)});
		switchButton.setThumbTintList(colors);
		switchButton.setTrackTintList(colors);
	}

	/** Tints the progress (and the indeterminate drawable) and its background; does nothing without a bar. */
	public static void setProgressBarColor(ProgressBar progressBar, int progressColor, int backgroundColor)
	{
		if (progressBar == null)
		{
			return;
		}
		progressBar.setProgressTintList(ColorStateList.valueOf(progressColor));
		progressBar.setIndeterminateTintList(ColorStateList.valueOf(progressColor));
		progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(backgroundColor));
	}

	private static GradientDrawable roundedShape(Context context)
	{
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadius(DisplayUtils.getCornerRadius(context) / 20f);
		return shape;
	}

	private static int strokeWidth(Context context)
	{
		return Math.max(1, (int) (DisplayUtils.getScreenSize(context) / 100f));
	}
}

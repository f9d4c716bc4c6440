package com.torroren.android.util.display;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Stateless size and rotation helpers, all read from the given context each time. Sizes are in px.
 */
public class DisplayUtils
{

	/** Width of the window in px. */
	public static float getScreenWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** Height of the window in px. */
	public static float getScreenHeight(Context context)
	{
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** The shorter side of the window in px, the base length for sizes that must not depend on orientation. */
	public static float getScreenSize(Context context)
	{
		return Math.min(getScreenWidth(context), getScreenHeight(context));
	}

	/** Base length of which 1/20 is a corner radius. */
	public static int getCornerRadius(Context context)
	{
		return (int) getScreenSize(context);
	}

	/** Base length of which 1/30 is the unit of the intro animation. */
	public static float screenWidthUnit(Context context)
	{
		return getScreenWidth(context);
	}

	/** Real width of the display in px, system bars included. */
	public static float getDisplayWidth(Context context)
	{
		return getRealMetrics(context).widthPixels;
	}

	/** Real height of the display in px, system bars included. */
	public static float getDisplayHeight(Context context)
	{
		return getRealMetrics(context).heightPixels;
	}

	/** The display rotation in degrees: 0, 90, 180 or 270. */
	public static int getRotation(Context context)
	{
		return getDisplay(context).getRotation() * 90;
	}

	/** Same as {@link #getRotation(Context)}. */
	public static int getDisplayRotation(Context context)
	{
		return getRotation(context);
	}

	private static DisplayMetrics getRealMetrics(Context context)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getDisplay(context).getRealMetrics(metrics);
		return metrics;
	}

	private static Display getDisplay(Context context)
	{
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}
}

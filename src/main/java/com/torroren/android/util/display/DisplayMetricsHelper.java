package com.torroren.android.util.display;

import android.content.Context;
import android.util.TypedValue;

/**
 * Process-wide static state. Each value keeps its default (0, or 1.0 for the scales) until its
 * setter runs.
 */
public class DisplayMetricsHelper
{

	private static float screenHeightPx;
	private static float screenWidthPx;
	private static float densityX;
	private static float densityY;
	private static float contentOffsetTop;
	private static float contentOffsetBottom;

	private static double scaleX = 1.0;
	private static double scaleY = 1.0;

	private static double ratioX;
	private static double ratioY;

	public static int spacing;

	public static float getActionBarHeight(Context context)
	{
		TypedValue tv = new TypedValue();
		// This assumes the theme resolves actionBarSize through a resource. A resourceId of 0
		// makes getDimensionPixelSize throw Resources.NotFoundException.
		context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
		return context.getResources().getDimensionPixelSize(tv.resourceId);
	}

	public static float getScreenHeightPx()
	{
		return screenHeightPx;
	}

	public static float getScreenWidthPx()
	{
		return screenWidthPx;
	}


	/**
	 * Rotation is in degrees. Only 90 and 270 return the stored height; 0, 180 and any other value
	 * return the width.
	 */
	public static float getWidthForRotation(int rotation)
	{
		return (rotation == 90 || rotation == 270) ? DisplayMetricsHelper.screenHeightPx : DisplayMetricsHelper.screenWidthPx;
	}

	public static float getHeightForRotation(int rotation)
	{
		return (rotation == 90 || rotation == 270) ? DisplayMetricsHelper.screenWidthPx : DisplayMetricsHelper.screenHeightPx;
	}

	public static float getDensityX()
	{
		return densityX;
	}

	public static float getDensityY()
	{
		return densityY;
	}

	public static float getContentOffsetTop()
	{
		return contentOffsetTop;
	}

	public static float getContentOffsetBottom()
	{
		return contentOffsetBottom;
	}

	public static double getScaleX()
	{
		return scaleX;
	}

	public static double getRatioX()
	{
		return ratioX;
	}

	public static double getRatioY()
	{
		return ratioY;
	}

	public static double getScaleY()
	{
		return scaleY;
	}

	public static void setScreenHeightPx(int screenHeightPx)
	{
		DisplayMetricsHelper.screenHeightPx = screenHeightPx;
	}

	public static void setScreenWidthPx(int screenWidthPx)
	{
		DisplayMetricsHelper.screenWidthPx = screenWidthPx;
	}

	public static void setDensityX(float densityX)
	{
		DisplayMetricsHelper.densityX = densityX;
	}

	public static void setDensityY(float densityY)
	{
		DisplayMetricsHelper.densityY = densityY;
	}

	public static void setContentOffsetTop(float contentOffsetTop)
	{
		DisplayMetricsHelper.contentOffsetTop = contentOffsetTop;
	}

	public static void setContentOffsetBottom(float contentOffsetBottom)
	{
		DisplayMetricsHelper.contentOffsetBottom = contentOffsetBottom;
	}


	/**
	 * This divides by the current densityY, so the densities must be set first. With a density
	 * still 0, the stored value becomes infinite or NaN. Example: densityY 2.0 and setScaleX(3.0)
	 * store 1.5.
	 */
	public static void setScaleX(double scaleX)
	{
		DisplayMetricsHelper.scaleX = scaleX / densityY;
	}


	/**
	 * Example: densityX 2.0 and setRatioX(300) store 150.
	 */
	public static void setRatioX(double ratioX)
	{
		DisplayMetricsHelper.ratioX = ratioX / densityX;
	}

	public static void setRatioY(double ratioY)
	{
		DisplayMetricsHelper.ratioY = ratioY / densityY;
	}

	public static void setScaleY(double scaleY)
	{
		DisplayMetricsHelper.scaleY = scaleY / densityX;
	}

}

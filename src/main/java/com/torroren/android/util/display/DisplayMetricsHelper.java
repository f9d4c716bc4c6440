/*
 * Keeps static, process-wide values for the camera preview size, the surface size and position,
 * and four factors derived from the surface size. The scale and ratio setters divide by the
 * surface size current when they are called, so setSurfaceWidth and setSurfaceHeight must come
 * first, and a later surface change leaves the stored factors as they were.
 */
package com.torroren.android.util.display;

import android.content.Context;
import android.util.TypedValue;

public class DisplayMetricsHelper
{

	private static float cameraPreviewHeight;
	private static float cameraPreviewWidth;
	private static float surfaceWidth;
	private static float surfaceHeight;
	private static float surfaceX;
	private static float surfaceY;

	/**
	 * scaleX and scaleY read 1.0 until set; ratioX and ratioY read 0.0.
	 */
	private static double scaleX = 1.0;
	private static double scaleY = 1.0;

	private static double ratioX;
	private static double ratioY;

	/**
	 * Read and written directly; nothing in this class uses it.
	 */
	public static int displayOrientation;

	public static float getActionBarHeight(Context context)
	{
		TypedValue tv = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
		// Resolves actionBarSize to its dimension resource in whole pixels; if the theme lacks the
		// attribute, resourceId stays 0 and Resources.NotFoundException is thrown.
		return context.getResources().getDimensionPixelSize(tv.resourceId);
	}

	public static float getCameraPreviewHeight()
	{
		return cameraPreviewHeight;
	}

	public static float getCameraPreviewWidth()
	{
		return cameraPreviewWidth;
	}


	/**
	 * Rotation is in degrees. Only 90 and 270 return the stored height; 0, 180 and any other value
	 * return the width.
	 */
	public static float getWidthForRotation(int rotation)
	{
		return (rotation == 90 || rotation == 270) ? DisplayMetricsHelper.cameraPreviewHeight : DisplayMetricsHelper.cameraPreviewWidth;
	}

	public static float getHeightForRotation(int rotation)
	{
		// With width 1920 and height 1080, rotation 90 gives 1920 and rotation 0 gives 1080.
		return (rotation == 90 || rotation == 270) ? DisplayMetricsHelper.cameraPreviewWidth : DisplayMetricsHelper.cameraPreviewHeight;
	}

	public static float getSurfaceWidth()
	{
		return surfaceWidth;
	}

	public static float getSurfaceHeight()
	{
		return surfaceHeight;
	}

	public static float getSurfaceX()
	{
		return surfaceX;
	}

	public static float getSurfaceY()
	{
		return surfaceY;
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

	public static void setCameraPreviewHeight(int cameraPreviewHeight)
	{
		// The int is stored as a float, so the getters return whole numbers.
		DisplayMetricsHelper.cameraPreviewHeight = cameraPreviewHeight;
	}

	public static void setCameraPreviewWidth(int cameraPreviewWidth)
	{
		DisplayMetricsHelper.cameraPreviewWidth = cameraPreviewWidth;
	}

	public static void setSurfaceWidth(float surfaceWidth)
	{
		DisplayMetricsHelper.surfaceWidth = surfaceWidth;
	}

	public static void setSurfaceHeight(float surfaceHeight)
	{
		DisplayMetricsHelper.surfaceHeight = surfaceHeight;
	}

	public static void setSurfaceX(float surfaceX)
	{
		DisplayMetricsHelper.surfaceX = surfaceX;
	}

	public static void setSurfaceY(float surfaceY)
	{
		DisplayMetricsHelper.surfaceY = surfaceY;
	}


	/**
	 * This divides by the current surfaceHeight, so the surface size must be set first. With a size
	 * still 0, the stored value becomes infinite or NaN. Example: surfaceHeight 2.0 and setScaleX(3.0)
	 * store 1.5.
	 */
	public static void setScaleX(double scaleX)
	{
		DisplayMetricsHelper.scaleX = scaleX / surfaceHeight;
	}


	/**
	 * Example: surfaceWidth 2.0 and setRatioX(300) store 150.
	 */
	public static void setRatioX(double ratioX)
	{
		DisplayMetricsHelper.ratioX = ratioX / surfaceWidth;
	}

	public static void setRatioY(double ratioY)
	{
		// Like setScaleX this divides by surfaceHeight: surfaceHeight 1080 and setRatioY(540)
		// store 0.5.
		DisplayMetricsHelper.ratioY = ratioY / surfaceHeight;
	}

	public static void setScaleY(double scaleY)
	{
		// Crosswise to setScaleX, this divides by surfaceWidth: surfaceWidth 4.0 and
		// setScaleY(2.0) store 0.5.
		DisplayMetricsHelper.scaleY = scaleY / surfaceWidth;
	}

}

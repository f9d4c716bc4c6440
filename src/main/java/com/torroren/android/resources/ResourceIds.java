/*
 * Holds two static arrays of resource identifiers; final fixes each array reference, not its
 * elements.
 */
package com.torroren.android.resources;

import com.torroren.android.elsewedy.R;

public final class ResourceIds
{
	public static final int[] themeAttrs = new int[]{R.attr.minTextSize, R.attr.precision, R.attr.sizeToFit};
	public static final int[] layoutIds = new int[]{2130903041, 2130903042};
}

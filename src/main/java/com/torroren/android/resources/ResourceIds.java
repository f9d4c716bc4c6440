package com.torroren.android.resources;

/**
 * Only the array reference is final. Any caller can still overwrite the int entries in place.
 */
public final class ResourceIds
{
	public static final int[] themeAttrs = new int[]{2130903728, 2130903811, 2130903869};
	public static final int[] layoutIds = new int[]{2130903041, 2130903042};
}

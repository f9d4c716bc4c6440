/*
 * Holds two static arrays of attribute identifiers that mix platform attribute constants with
 * integer literals; final fixes only the references.
 */
package com.torroren.android.resources.styleables;

public final class StyleableIds
{
	public static final int[] viewAttrs = new int[]{android.R.attr.orientation, android.R.attr.background, 2130903177, 2130903428, 2130903785, 2130903822, 2130903874, 2130903897, 2130903898};
	public static final int[] layoutAttrs = new int[]{2130903476, 2130903796};
}

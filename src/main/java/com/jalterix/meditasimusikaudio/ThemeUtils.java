/*
 * Reads colours and resource ids from theme attributes. Each lookup gets a one-entry TypedArray
 * for the attribute, reads index 0 with a default, and recycles the array. getThemedContext wraps
 * a context in another theme. The text-colour helpers expect such a wrapped context, so they
 * return that theme's values rather than the activity's.
 */
package com.jalterix.meditasimusikaudio;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Colours and resources of theme attributes. */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** Colour of a theme attribute, 0 if it does not resolve. */
	public static int resolveColor(Context context, int attrId) {
		return getColor(context, attrId, 0);
	}

	/** Resource id a theme attribute points to, 0 if it does not resolve. */
	public static int resolveResourceId(Context context, int attrId) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attrId });
		int resId = a.getResourceId(0, 0);
		// recycle hands the array back for reuse, so it must come after the value is read and the
		// array must not be touched afterwards.
		a.recycle();
		return resId;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** Primary text colour of the theme: the colour of active icons. */
	public static int getTextColor(Context themedContext) {
		return resolveColor(themedContext, android.R.attr.textColorPrimary);
	}

	/** Secondary text colour of the theme (the colour of inactive icons), or fallbackColor. */
	public static int getDimmedColor(Context themedContext, int fallbackColor) {
		return getColor(themedContext, android.R.attr.textColorSecondary, fallbackColor);
	}

	private static int getColor(Context context, int attrId, int defaultColor) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attrId });
		int color = a.getColor(0, defaultColor);
		a.recycle();
		return color;
	}
}

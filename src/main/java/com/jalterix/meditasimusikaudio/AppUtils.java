/*
 * Gives the app's display name, either from a caller's string id or from the application label.
 */
package com.jalterix.meditasimusikaudio;

import android.content.Context;

/** Name of this app, for the share text. */
public final class AppUtils {

	private AppUtils() {
	}

	/** Id of the application label, 0 if it has none. */
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The string nameResId when it is non-zero, else the application label. */
	public static String getAppName(Context context, int nameResId) {
		if (nameResId != 0) {
			return context.getString(nameResId);
		}
		// loadLabel also handles a label written as literal text, where labelRes is 0.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}

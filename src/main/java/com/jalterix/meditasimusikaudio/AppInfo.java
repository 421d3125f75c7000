/*
 * Reads this package's own versionName through the package manager and never returns null.
 */
package com.jalterix.meditasimusikaudio;

import android.content.Context;
import android.content.pm.PackageManager;

/** Version of this app, for the About screen. */
public final class AppInfo {

	private AppInfo() {
	}

	/** versionName of this package, "" if unknown. */
	public static String getVersionName(Context context) {
		try {
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// The manifest may leave versionName unset, which gives null here.
			return versionName != null ? versionName : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}

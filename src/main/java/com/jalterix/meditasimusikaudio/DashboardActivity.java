/*
 * Base for screens at the top of navigation: the empty parent list and unreachable parent stop any
 * up navigation.
 */
package com.jalterix.meditasimusikaudio;

/** Root of the home hierarchy: it has no parent screen. */
public abstract class DashboardActivity extends AndromoActivity {

	@Override
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}
}

/*
 * A private-constructor singleton, created lazily the first time its nested Holder class is
 * loaded.
 */
package com.jalterix.meditasimusikaudio;

/** Start-up singleton that AndromoApplication touches in onCreate; it holds nothing. */
final class SettingsHolder {

	static final class Holder {
		static final SettingsHolder INSTANCE = new SettingsHolder();
	}

	private SettingsHolder() {
	}
}

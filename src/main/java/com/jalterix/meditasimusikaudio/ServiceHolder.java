/*
 * A private-constructor singleton whose instance is created lazily, when the nested Holder class
 * is first loaded.
 */
package com.jalterix.meditasimusikaudio;

/** Start-up singleton that AndromoApplication touches in onCreate; it holds nothing. */
final class ServiceHolder {

	static final class Holder {
		static final ServiceHolder INSTANCE = new ServiceHolder();
	}

	private ServiceHolder() {
	}
}

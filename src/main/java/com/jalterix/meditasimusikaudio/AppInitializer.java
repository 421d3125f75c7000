/*
 * Holds a single start-up hook whose body is empty.
 */
package com.jalterix.meditasimusikaudio;

/** Called once from AndromoApplication.onCreate; there is nothing to set up. */
final class AppInitializer {

	private AppInitializer() {
	}

	static void initialize() {
	}
}

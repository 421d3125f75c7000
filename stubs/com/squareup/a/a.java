package com.squareup.a;

/**
 * Stand-in for the leak watcher's handle that AndromoApplication keeps (the library cannot be had here).
 * It watches nothing.
 */
public final class a {

	public static final a a = new a();

	private a() {
	}
}

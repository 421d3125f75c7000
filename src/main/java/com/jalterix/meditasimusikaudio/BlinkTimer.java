/*
 * Runs a caller-supplied tick on the main looper every half second until stopped. The repeater
 * reposts itself after each tick, so only removing it from the handler ends the cycle.
 */
package com.jalterix.meditasimusikaudio;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every 500 ms on the main thread while started; the screens blink the paused time with it. */
public final class BlinkTimer {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeater = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// Reposting after the tick keeps exactly one pending callback, which the single
			// removeCallbacks in stop or start clears.
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking after one interval; starting again only restarts the interval. */
	public void start() {
		handler.removeCallbacks(repeater);
		handler.postDelayed(repeater, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(repeater);
	}
}

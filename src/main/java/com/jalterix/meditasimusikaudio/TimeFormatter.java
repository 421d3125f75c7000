/*
 * Turns a millisecond count into clock-style text with ASCII digits, because Locale.US is fixed.
 */
package com.jalterix.meditasimusikaudio;

import java.util.Locale;

/** Playback times as text. */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** m:ss, or h:mm:ss from one hour; a negative time is 0:00. */
	public static String format(int millis) {
		// Negative values are clamped to zero and the rest truncated to whole seconds. For
		// example, 3725999 ms gives 3725 s, which is 1 h, 2 min and 5 s, so "1:02:05".
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}

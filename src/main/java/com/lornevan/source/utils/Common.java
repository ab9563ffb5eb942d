package com.lornevan.source.utils;

import java.util.Locale;

/**
 * The shared helpers of com.lornevan.virtualdisplay.Common, plus time formatting for the player.
 */
public class Common extends com.lornevan.virtualdisplay.Common {

	/**
	 * Milliseconds as "mm:ss", or "h:mm:ss" from one hour on; e.g. 75000 gives "01:15".
	 */
	public static String formatTime(int millis) {
		int seconds = millis / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}

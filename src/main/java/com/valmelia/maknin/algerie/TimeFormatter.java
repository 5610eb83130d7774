package com.valmelia.maknin.algerie;

import java.util.Locale;

public final class TimeFormatter {
	
	private TimeFormatter() {
	}
	
	/**
	 * Formats milliseconds as minutes and seconds, "m:ss"; for example 75000 gives "1:15".
	 */
	public static String format(int ms) {
		// Integer division drops leftover milliseconds. Minutes never roll into hours, so 3600000
		// gives "60:00".
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}

package app.utils;

import java.text.NumberFormat;

/**
 * Formats the progress of a running operation for the status bar, for example "1,200 of 5,000 (24%)"
 * or, when the end is not known, "1,200".
 */
public class ProgressFormatter {

	public String format(long current, long total) {
		// A new formatter per call follows the current default locale. No formatter is shared
		// between threads.
		NumberFormat numbers = NumberFormat.getIntegerInstance();
		numbers.setGroupingUsed(true);
		// A total of 0 or less means the end is not known; no percentage is shown then.
		if (total <= 0) {
			return numbers.format(current);
		}
		return numbers.format(current) + " of " + numbers.format(total) + " (" + Percent.of(current, total) + "%)";
	}
}

package t3.utils.export.task;

import java.text.NumberFormat;

/**
 * Writes counts the way reports show them: with the grouping of the user's locale ("12,345").
 */
public class SizeFormatter {

	public String format(long count) {
		// The default locale is read on each call, e.g. 12345 gives "12,345" or "12.345".
		return NumberFormat.getIntegerInstance().format(count);
	}
}

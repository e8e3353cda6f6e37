package app.utils;

/**
 * Whole percentages of progress.
 */
public final class Percent {

	private Percent() {
	}

	/** current of total in percent, 0 to 100; 0 when the total is not known. */
	public static int of(long current, long total) {
		if (total <= 0) {
			return 0;
		}
		// Rounds down: 1,999 of 5,000 gives 39. The clamp keeps 0 to 100 when current is negative
		// or above total.
		long percent = current * 100 / total;
		return (int) Math.max(0, Math.min(100, percent));
	}
}

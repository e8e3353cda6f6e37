package app.utils;

/**
 * Null-safe text helpers for values read from settings, system properties and server answers.
 */
public final class FlagStringDecoder {

	private FlagStringDecoder() {
	}

	/**
	 * The text, or "" for null, so callers can split or show it without a null check.
	 */
	public static String decode(String text) {
		return text == null ? "" : text;
	}

	/**
	 * The text cut to at most max characters ("..." marks a cut); null stays null.
	 */
	public static String truncate(String text, int max) {
		if (text == null || text.length() <= max) {
			return text;
		}
		// The "..." counts toward max: truncate("abcdefgh", 6) gives "abc...". For a max below 3
		// the result is "..." alone.
		return text.substring(0, Math.max(0, max - 3)) + "...";
	}
}

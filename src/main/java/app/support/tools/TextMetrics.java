package app.support.tools;

/**
 * Measures text the way the support report counts its length.
 */
final class TextMetrics {

	private TextMetrics() {
	}

	/**
	 * @param text some text, or null.
	 * @return its length in chars, as the report's lengths are counted; 0 for null.
	 */
	static int length(String text) {
		// Counts UTF-16 chars, so a character outside the Basic Multilingual Plane counts as two.
		return text == null ? 0 : text.length();
	}
}

package app.utils;

/**
 * Checks on JSON text typed by the user.
 */
public final class JsonText {

	private JsonText() {
	}

	/** True for no text, blank text and an empty object ("{ }"). */
	public static boolean isEmpty(String text) {
		if (text == null) {
			return true;
		}
		// All whitespace is dropped, so "{ }" with a line break inside counts as empty, but
		// {"a":1} does not.
		String compact = text.replaceAll("\\s", "");
		return compact.isEmpty() || compact.equals("{}");
	}
}

/*
 * Holds fixed validation texts as static methods that take no arguments; the private constructor
 * keeps the class from being instantiated.
 */
package t3.eldanex.gui.index.messages;

/** Texts of the index dialogs. */
public final class IndexMessages {

	private IndexMessages() {
	}

	public static String invalidExpireAfter() {
		return "The TTL \"Expire after\" value must be a whole number of seconds, 0 or more.";
	}

	public static String invalidPartialFilter() {
		return "The partial filter expression is not a valid document.";
	}
}

package t3.utils.ssl;

/**
 * Escapes a user name for showing it in "user@host": backslashes and "@" (common in X.509 subject
 * names) get a backslash, so the "@" before the host stays unambiguous.
 */
public final class StringEscaper {

	private StringEscaper() {
	}

	public static String escape(String value) {
		if (value == null) {
			return "";
		}
		// Backslashes go first, else the backslash added before "@" would be doubled again: "a@b"
		// gives "a\@b".
		return value.replace("\\", "\\\\").replace("@", "\\@");
	}
}

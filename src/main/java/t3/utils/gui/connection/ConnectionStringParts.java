package t3.utils.gui.connection;

/**
 * A connection string split around its options: what comes before the "?", the options (null when
 * there are none) and a trailing "#fragment".
 */
record ConnectionStringParts(String head, String query, String fragment) {

	static ConnectionStringParts parse(String uri) {
		String rest = uri;
		String fragment = "";
		// The fragment is cut off first, so a "?" inside it is not taken for options. Example:
		// "h?a=1#x" gives head "h", query "a=1" and fragment "#x".
		int hash = rest.indexOf('#');
		if (hash >= 0) {
			fragment = rest.substring(hash);
			rest = rest.substring(0, hash);
		}
		int question = rest.indexOf('?');
		if (question < 0) {
			return new ConnectionStringParts(rest, null, fragment);
		}
		return new ConnectionStringParts(rest.substring(0, question), rest.substring(question + 1), fragment);
	}

	/** The connection string with other options. */
	String withQuery(Object newQuery) {
		// The "?" is always added. newQuery is written through its toString.
		return head + "?" + newQuery + fragment;
	}
}

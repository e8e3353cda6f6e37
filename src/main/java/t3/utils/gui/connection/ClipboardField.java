package t3.utils.gui.connection;

/**
 * A connection string split around its options: what comes before the "?", the options (null when
 * there are none) and a trailing "#fragment".
 */
record ClipboardField(String head, String query, String fragment) {

	static ClipboardField parse(String uri) {
		String rest = uri;
		String fragment = "";
		int hash = rest.indexOf('#');
		if (hash >= 0) {
			fragment = rest.substring(hash);
			rest = rest.substring(0, hash);
		}
		int question = rest.indexOf('?');
		if (question < 0) {
			return new ClipboardField(rest, null, fragment);
		}
		return new ClipboardField(rest.substring(0, question), rest.substring(question + 1), fragment);
	}

	/** The connection string with other options. */
	String withQuery(Object newQuery) {
		return head + "?" + newQuery + fragment;
	}
}

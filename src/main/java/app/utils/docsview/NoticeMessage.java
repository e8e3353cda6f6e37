package app.utils.docsview;

/**
 * A notice shown once per situation: its text and the key under which "do not show again" is kept.
 */
record NoticeMessage(String message, String key) {

	/**
	 * Get-style accessors that return the record components unchanged, for callers using these
	 * names.
	 */
	String getMessage() {
		return message;
	}

	String getKey() {
		return key;
	}
}

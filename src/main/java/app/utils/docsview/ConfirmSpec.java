package app.utils.docsview;

/**
 * The question asked before a write that applies to every document: title, message and the label
 * of the button that goes ahead.
 */
record ConfirmSpec(String title, String message, String confirmLabel) {

	/**
	 * These give the same values as message() and confirmLabel(); the title has no such getter.
	 */
	String getMessage() {
		return message;
	}

	String getConfirmLabel() {
		return confirmLabel;
	}
}

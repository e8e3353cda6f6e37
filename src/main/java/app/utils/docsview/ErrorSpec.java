package app.utils.docsview;

/**
 * How a failed edit of a field is reported and undone: the dialog title, the message format (with
 * the field's path for %s) and the step that puts the old value back.
 */
record ErrorSpec(String title, String format, Runnable rollback) {

	String getFormat() {
		return format;
	}

	/**
	 * Returned, not run: the caller decides when the old value is put back.
	 */
	Runnable getRollback() {
		return rollback;
	}
}

package app.utils.docsview;

/**
 * A progress step of a running operation: how far it is and where it ends.
 */
record ProgressEvent(long current, long total) {

	/**
	 * Get-style accessors; the record checks no range between current and total.
	 */
	long getCurrent() {
		return current;
	}

	long getTotal() {
		return total;
	}
}

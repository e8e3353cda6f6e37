package app.utils.docsview;

/**
 * The number of documents a count found.
 */
record CountResult(long count) {

	/**
	 * Returns the same value as the record's own count() accessor.
	 */
	long getCount() {
		return count;
	}
}

package app.utils.docsview;

/**
 * The documents a field removal applies to, as chosen: a query (null for the field's own document)
 * with its skip and limit.
 */
record ReplaceResult(String query, int skip, int limit) {

	/**
	 * Get-style accessors returning the record components as they are.
	 */
	int getSkip() {
		return skip;
	}

	int getLimit() {
		return limit;
	}
}

package app.utils.docsview;

/**
 * The query a field removal may apply to, with the skip and limit of the view's query.
 */
record ReplaceOptions(String query, int skip, int limit) {

	/**
	 * The empty choice: a null query with zero skip and zero limit.
	 */
	static ReplaceOptions none() {
		return new ReplaceOptions(null, 0, 0);
	}

	int getSkip() {
		return skip;
	}

	int getLimit() {
		return limit;
	}
}

package app.utils.docsview;

/**
 * The texts of an update: the query that selects the documents and the update to apply.
 */
record UpdateQuery(TextValue query, TextValue update) {

	/**
	 * Plain getters beside the record's own query() and update() accessors.
	 */
	TextValue getQuery() {
		return query;
	}

	TextValue getUpdate() {
		return update;
	}
}

package app.utils.docsview;

import org.bson.Document;

/**
 * A parsed update: the query selecting the documents and the update applied to them.
 */
record ParsedUpdate(Document query, Document update) {

	/**
	 * Get-style accessors returning the record components as they are.
	 */
	Document getQuery() {
		return query;
	}

	Document getUpdate() {
		return update;
	}
}

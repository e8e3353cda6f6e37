package app.eldanex.gui;

import t3.utils.query.QueryDefinition;

/**
 * The query of a collection tab as the saved queries know it: the saved query it was loaded from
 * or saved as (or a new one), and whether the query bar was edited since.
 */
public final class QueryHolder {

	/**
	 * Starts as an empty filter; reset puts the same empty filter back.
	 */
	private QueryDefinition query = new QueryDefinition("{}");
	private boolean saved;
	private boolean modified;

	/** The query; a new, unsaved one until the tab loads or saves one. */
	public QueryDefinition getQuery() {
		return query;
	}

	/**
	 * Returns the same object as getQuery.
	 */
	public QueryDefinition getQueryDefinition() {
		return query;
	}

	/** The tab shows a query of the saved queries. */
	public boolean isSavedQuery() {
		return saved;
	}

	/** The tab shows an edited query that was never saved. */
	public boolean isUnsavedQuery() {
		// A loaded saved query that was edited is modified but not unsaved.
		return !saved && modified;
	}

	/** The query bar was edited since the query was loaded or saved. */
	public boolean isModified() {
		return modified;
	}

	void setModified(boolean modified) {
		this.modified = modified;
	}

	/** The tab now shows the saved query, unchanged. */
	void loaded(QueryDefinition savedQuery) {
		this.query = savedQuery;
		this.saved = true;
		this.modified = false;
	}

	/** The tab shows a new query again (its target changed). */
	void reset() {
		this.query = new QueryDefinition("{}");
		this.saved = false;
		this.modified = false;
	}
}

package t3.utils.query;

import t3.eldanex.gui.model2.QueryOptions;

/**
 * A tab that runs a query on its collection: the query it holds now and the options documents are
 * read with, so that tools opened from it (the schema explorer) can work on the same documents.
 */
public interface QueryConnectionInfo {

	/** The query (filter) as the user wrote it. */
	String getQuery();

	/**
	 * The options the tab reads documents with. Tools opened from the tab reuse them, so they see
	 * the same documents.
	 */
	QueryOptions getQueryOptions();
}

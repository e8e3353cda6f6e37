package t3.utils.query.state;

import org.bson.Document;

/**
 * What a request of a documents view queried: the collection and the filter it ran with.
 */
public interface QueryState {

	/**
	 * The names the request was made with. The filter applies to that collection.
	 */
	String getDatabase();

	String getCollection();

	/** The filter the documents were selected with; an empty document for all documents. */
	Document getFilter();
}

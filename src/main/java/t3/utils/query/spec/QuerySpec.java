package t3.utils.query.spec;

import org.bson.Document;

import app.utils.connman.MongoServerConnection;

/**
 * A query the result pager reads page by page: it is prepared for and attached to a connection,
 * then read document by document from its cursor until the cursor is drained or the query is
 * closed.
 */
public interface QuerySpec extends QueryContext {

	/** Checks and completes the query for the connection, before anything is read. */
	default void prepare(MongoServerConnection connection) {
	}

	/** Binds the query to the connection it is read from. */
	void attach(MongoServerConnection connection);

	/** Documents the server sends per round trip. */
	void setBatchSize(int batchSize);

	/** Opens the cursor on first use; true while it has more documents. */
	boolean hasNext();

	/**
	 * Reads the next document. In FindQuery it opens the cursor if needed and throws
	 * NoSuchElementException when none is left.
	 */
	Document nextDocument();

	/** Closes the cursor; a later read runs the query again. */
	void close();

	/**
	 * The arguments the query passes to the given method ("find": filter, projection), or null
	 * when it calls no such method.
	 */
	default QueryArguments argsOf(String method) {
		return null;
	}
}

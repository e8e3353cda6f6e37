package t3.utils.query.spec;

import app.utils.connman.MongoServerConnection;

/**
 * Where a query runs: the connection and the database and collection it reads.
 */
public interface QueryContext {

	/**
	 * Null for a query that names its collection only.
	 */
	MongoServerConnection connection();

	String database();

	String collection();
}

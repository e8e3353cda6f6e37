package t3.utils.query.spec;

import app.utils.connman.Connection2;

/**
 * Where a query runs: the connection and the database and collection it reads.
 */
public interface QueryContext {

	Connection2 connection();

	String database();

	String collection();
}

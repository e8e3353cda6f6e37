package app.utils;

/**
 * The target of an action picked in the connection tree or a query: a connection with a database
 * and a collection (either may be null). The fields have two spellings because callers use both.
 */
public class DifferenceLists {

	public final Object connection;
	public final Object databaseName;
	public final Object collectionName;
	public final Object database;
	public final Object collection;

	public DifferenceLists(Object connection, Object databaseName, Object collectionName) {
		this.connection = connection;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
		this.database = databaseName;
		this.collection = collectionName;
	}

	@Override
	public String toString() {
		return databaseName + "." + collectionName + "@" + connection;
	}
}

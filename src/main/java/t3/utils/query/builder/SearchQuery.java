package t3.utils.query.builder;

import org.bson.Document;

import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import app.utils.connman.MongoServerConnection;

/**
 * A query on one collection that a scan reads as a cursor: a find or an aggregation.
 */
public abstract class SearchQuery {

	/**
	 * open gets its database as a parameter and only takes collection from here.
	 */
	protected final String database;
	protected final String collection;
	/**
	 * Null until setConnection is called.
	 */
	private MongoServerConnection connection;

	protected SearchQuery(String database, String collection) {
		this.database = database;
		this.collection = collection;
	}

	public String getDatabase() {
		return database;
	}

	public String getCollection() {
		return collection;
	}

	/** The connection the query was made on, or null when it names its collection only. */
	public MongoServerConnection getConnection() {
		return connection;
	}

	public void setConnection(MongoServerConnection connection) {
		this.connection = connection;
	}

	/** The query as a mongo shell script. */
	public abstract String toScript();

	/** Runs the query on the database, reading in batches of the given size (0 for the server's). */
	public abstract MongoCursor<Document> open(MongoDatabase db, int batchSize, boolean noCursorTimeout);
}

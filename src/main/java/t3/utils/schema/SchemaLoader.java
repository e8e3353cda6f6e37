package t3.utils.schema;

import app.utils.connman.MongoServerConnection;

/** Reads the fields of a collection from a sample of its documents, in the background. */
public interface SchemaLoader {

	/**
	 * Samples the collection (a percentage of it, at most sampleSize documents) and hands the
	 * fields found to the listener. Without a connection the listener gets an empty schema.
	 */
	void scan(MongoServerConnection connection, String database, String collection, int samplingPercent, boolean deep,
			SchemaScanListener listener, int sampleSize);

	/** True when no scan is running. */
	boolean isReady();
}

package t3.utils.transfer.task.sink;

import t3.utils.connman.wrapper.ConnectionWrapper;
import t3.utils.export.ExportIdPolicy;
import t3.utils.export.task.writer.MongoWriter;

/**
 * Writes documents into a collection of a wrapped connection, clashing _ids handled by the id
 * policy; closing it also closes a connection the wrapper opened for the job.
 */
public class CollectionSink extends MongoWriter {

	private final ConnectionWrapper connection;

	public CollectionSink(ConnectionWrapper connection, String database, String collection, ExportIdPolicy policy) {
		// The collection is looked up through the wrapper before the field is set.
		super(connection.getDatabase(database).getCollection(collection), policy);
		this.connection = connection;
	}

	@Override
	public void close() {
		// The writer closes first, so its last writes still go through the open connection.
		super.close();
		connection.close();
	}
}

package t3.utils.jobs.sink.index;

import java.util.List;

import org.bson.Document;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import app.utils.connman.MongoServerConnection;
import t3.utils.export.ExportIdPolicy;
import t3.utils.export.task.sink.IndexValidator;
import t3.utils.tasks.data.session.BatchSession;

/**
 * Writes index definitions (as listIndexes gives them) into a target collection with
 * createIndexes. With {@link ExportIdPolicy#ABORT} the first index the server refuses stops the
 * session; otherwise a refused index is skipped and the rest are still created.
 */
public class IndexSink implements BatchSession {

	private final MongoServerConnection connection;
	private final String database;
	private final String collection;
	private final ExportIdPolicy policy;
	/**
	 * Not consulted by process().
	 */
	private final IndexValidator validator = new IndexValidator();
	private MongoDatabase target;

	public IndexSink(MongoServerConnection connection, String database, String collection, ExportIdPolicy policy) {
		this.connection = connection;
		this.database = database;
		this.collection = collection;
		this.policy = policy;
	}

	public IndexValidator getValidator() {
		return validator;
	}

	@Override
	public void show() {
		// show() must come before process(); until then, and after close(), target is null.
		if (connection.isClosed()) {
			throw new IllegalStateException("Target connection was closed.");
		}
		target = connection.getClient().getDatabase(database);
	}

	@Override
	public void process(List items) {
		// The collection is used only for its name in the createIndexes command.
		MongoCollection<Document> coll = target.getCollection(collection);
		for (Object item : items) {
			// A copy, so removing fields leaves the caller's index documents unchanged.
			Document index = new Document((Document) item);
			// The namespace and version of the source index do not carry over to the target.
			index.remove("ns");
			index.remove("v");
			try {
				// One index per command, so a refused index affects only itself and the later ones
				// are still sent.
				target.runCommand(new Document("createIndexes", coll.getNamespace().getCollectionName())
						.append("indexes", List.of(index)));
			} catch (RuntimeException e) {
				// Under any other policy the error is dropped and the index is skipped without
				// notice.
				if (policy == ExportIdPolicy.ABORT) {
					throw e;
				}
			}
		}
	}

	@Override
	public void close() {
		target = null;
	}
}

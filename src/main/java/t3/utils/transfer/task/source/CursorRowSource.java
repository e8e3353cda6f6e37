package t3.utils.transfer.task.source;

import java.util.NoSuchElementException;

import org.bson.Document;

import com.mongodb.client.MongoCursor;

import app.utils.connman.MongoServerConnection;
import app.utils.hex.JsonDocumentReader;
import t3.utils.document.DocumentAttribute;
import t3.utils.query.builder.SearchQuery;

/**
 * Reads the documents of a query on a connection. Unless all are fetched, the scan stops after the
 * first batch of the cursor (which the query's limit bounds).
 */
public class CursorRowSource implements RowSource {

	/**
	 * Without fetchAll, a scan reads at most one batch of this size, fewer when the query's limit
	 * is lower.
	 */
	private static final int BATCH_SIZE = 1000;

	private final MongoServerConnection connection;
	/** The query read; public so that a scan can narrow it (a limit) before it is opened. */
	public final SearchQuery query;
	private final boolean noCursorTimeout;
	private final boolean fetchAll;
	private MongoCursor<Document> cursor;
	/**
	 * The count of documents handed out by next.
	 */
	private int read;

	public CursorRowSource(MongoServerConnection connection, SearchQuery query, boolean noCursorTimeout, boolean fetchAll) {
		this.connection = connection;
		this.query = query;
		this.noCursorTimeout = noCursorTimeout;
		this.fetchAll = fetchAll;
	}

	@Override
	public void open() {
		cursor = query.open(connection.getDatabase(query.getDatabase()), BATCH_SIZE, noCursorTimeout);
	}

	@Override
	public boolean hasNext() {
		if (cursor == null) {
			// The cursor opens on first use when open was not called.
			open();
		}
		// Without fetchAll the scan ends with the first batch.
		if (!fetchAll && read > 0 && cursor.available() == 0) {
			return false;
		}
		return cursor.hasNext();
	}

	@Override
	public DocumentAttribute next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// Counted before the read, so the next hasNext checks the batch buffer.
		read++;
		return JsonDocumentReader.fromDocument(cursor.next());
	}

	@Override
	public void close() {
		// Closing twice does nothing. After close, a later hasNext opens a new cursor and runs the
		// query again.
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}
}

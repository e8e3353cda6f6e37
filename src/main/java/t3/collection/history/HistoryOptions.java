package t3.collection.history;

import java.time.LocalDateTime;

import app.utils.connman.MongoServerConnection;
import t3.history.model.HistoryEntry;
import t3.utils.settings.AiSettingsChecker;

/**
 * Whether writes to one collection can be, and are by default, added to its collection history,
 * as the edit dialogs offer it; and the history entry such a write is described by.
 */
public class HistoryOptions {

	private final MongoServerConnection connection;
	private final String database;
	private final String collection;
	private final boolean collectionWritable;

	public HistoryOptions(MongoServerConnection connection, String database, String collection, boolean collectionWritable) {
		this.connection = connection;
		this.database = database;
		this.collection = collection;
		this.collectionWritable = collectionWritable;
	}

	/** Whether the dialogs show the history choice at all: the history is kept for collections. */
	public boolean isAvailable() {
		// All three are needed, since the history entry is keyed by connection, database and
		// collection.
		return connection != null && database != null && collection != null;
	}

	public boolean isCollectionWritable() {
		return collectionWritable;
	}

	/** Whether the collection history is switched on in the settings. */
	public boolean isHistoryActive() {
		// Read on each call, so a change in the settings counts at once.
		return AiSettingsChecker.getInstance().isCollectionHistoryEnabled();
	}

	/** Whether updates are recorded by default. */
	public boolean isHistorySelected() {
		// Recording by default needs the history switched on; the record-update setting alone
		// selects nothing.
		return isHistoryActive() && AiSettingsChecker.getInstance().isRecordUpdate();
	}

	/** The entry a recorded write of this collection is described by. */
	public HistoryEntry historyEntry() {
		HistoryEntry entry = new HistoryEntry();
		// Stamped when the entry is built, so build it at the time of the write.
		entry.setTime(LocalDateTime.now());
		// Call only when isAvailable() holds: a null database or collection would show here as
		// "null".
		entry.setTarget(database + "." + collection);
		if (connection != null) {
			entry.setConnectionName(connection.getSettings().getName());
		}
		return entry;
	}
}

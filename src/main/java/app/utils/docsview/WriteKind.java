package app.utils.docsview;

import app.utils.connman.MongoServerConnection;
import t3.core.operations.DbSession;
import t3.history.model.HistoryOperation;
import t3.history.model.HistoryRecorder;

/**
 * The kinds of write a confirmation asks about, and what each offers for the collection history.
 */
enum WriteKind {
	UPDATE(HistoryOperation.Update),
	DELETION(HistoryOperation.Delete);

	private final HistoryOperation operation;

	WriteKind(HistoryOperation operation) {
		this.operation = operation;
	}

	/** Whether writes of this kind to the connection are recorded in the collection history. */
	boolean isEnabledFor(MongoServerConnection connection) {
		// Without a connection nothing is recorded, whatever the recorder's settings.
		return connection != null && HistoryRecorder.isRecorded(operation);
	}

	/**
	 * The same for both kinds: the collection is marked known, and recorded sets both the
	 * recordable and checked flags.
	 */
	void applyTo(DbSession flags, boolean recorded) {
		flags.setCollectionKnown(true);
		flags.setRecordable(recorded);
		flags.setChecked(recorded);
	}
}

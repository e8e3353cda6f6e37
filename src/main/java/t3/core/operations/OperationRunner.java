package t3.core.operations;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import com.mongodb.client.result.DeleteResult;

import t3.history.model.HistoryItem;
import t3.history.model.HistoryOperation;
import t3.history.model.HistoryRecord;
import t3.history.model.HistoryRecordBuilder;
import t3.history.model.HistoryRecorder;
import t3.history.model.QueryScope;

/**
 * Records a write in the collection history around the write itself: {@link #run} keeps the
 * documents the write will touch (when the user chose to record it), {@link #apply} completes the
 * history entry once the write succeeded.
 */
public final class OperationRunner {

	private OperationRunner() {
	}

	/** Starts the history entry of the operation; empty when nothing is recorded. */
	public static CompletableFuture<Optional<HistoryItem>> run(Operation operation, Optional<DbSession> session) {
		// No session, or history not ticked: an already completed empty future, so callers handle
		// both cases the same way without waiting.
		if (session.isEmpty() || !session.get().isHistoryChecked()) {
			return CompletableFuture.completedFuture(Optional.empty());
		}
		return HistoryRecorder.begin(recordOf(operation), Optional.empty());
	}

	/** Completes the history entry after the delete went through. */
	public static void apply(Operation operation, HistoryItem item, DeleteResult result) {
		// The record is built again from the operation, so this should be the same operation that
		// was passed to run.
		HistoryRecorder.finish(recordOf(operation), item, result);
	}

	private static HistoryRecord recordOf(Operation operation) {
		// Insert is recorded as an update; the scope is always a query that may select many
		// documents.
		return new HistoryRecordBuilder().connection(operation.client()).database(operation.database())
				.collection(operation.collection())
				.operation(operation.action() == ActionType.Delete ? HistoryOperation.Delete : HistoryOperation.Update)
				.scope(QueryScope.SomeQuery).query(operation.filter()).readOnly(operation.readOnly()).multi(true).build();
	}
}

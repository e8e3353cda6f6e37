package t3.lens;

import java.util.List;
import java.util.UUID;

import app.lens.PipelineStage;
import app.utils.connman.MongoServerConnection;

/**
 * An aggregation of the Aggregation Editor as it is saved on the remote server: where it runs, its
 * included stages in order, and its options.
 */
public record LensAggregation(MongoServerConnection connection, String database, String collection, List<PipelineStage> stages,
		boolean allowDiskUse, boolean hasCollation, boolean hasHint) {

	/** The id of the connection the aggregation runs on, or null without one. */
	public UUID connectionId() {
		return connection == null ? null : connection.getId();
	}
}

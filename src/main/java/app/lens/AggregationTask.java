package app.lens;

/**
 * An aggregation run by the remote server; pipeline is the stages as JSON text.
 */
public record AggregationTask(String getName, String description, String projectId, String connectionId,
		String database, String collection, String pipeline, String outCollection, boolean allowDiskUse)
		implements Task {

	/**
	 * Same value as getType(), under the record-style accessor name.
	 */
	public String type() {
		return getType();
	}

	@Override
	public String getType() {
		return "aggregation";
	}
}

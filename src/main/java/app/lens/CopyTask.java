package app.lens;

/**
 * A copy of one collection to another on the same connection; query and projection may be null.
 */
public record CopyTask(String getName, String description, String projectId, String connectionId,
		String sourceDatabase, String sourceCollection, String targetDatabase, String targetCollection, String query,
		String projection) implements Task {

	@Override
	public String getType() {
		return "copy";
	}
}

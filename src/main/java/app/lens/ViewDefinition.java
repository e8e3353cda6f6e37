package app.lens;

/**
 * A view to create on the remote server; query and projection may be null.
 */
public record ViewDefinition(String getName, String description, String projectId, String connectionId,
		String database, String sourceCollection, String viewName, String query, String projection) implements Task {

	@Override
	public String getType() {
		// The type tag the remote server gets for view tasks.
		return "view";
	}
}

package app.lens;

/**
 * A file export for the remote server; filter, projection and jsonFormat may be null.
 */
public record ExportTask(String getName, String description, String projectId, String connectionId, String database,
		String collection, ExportFormat format, String destination, String filter, String projection, String jsonFormat)
		implements Task {

	public String type() {
		return getType();
	}

	@Override
	public String getType() {
		return "export";
	}
}

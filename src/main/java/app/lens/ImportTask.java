package app.lens;

/**
 * A file import for the remote server; source is the path of the file.
 */
public record ImportTask(String getName, String description, String projectId, String connectionId, String database,
		String collection, DataFormat format, String source, boolean dropCollection) implements Task {

	/**
	 * The type tag the remote server gets for import tasks.
	 */
	@Override
	public String getType() {
		return "import";
	}
}

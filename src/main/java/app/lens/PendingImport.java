package app.lens;

import java.nio.file.Path;
import java.util.List;

/**
 * An import that passed the checks: the file (absolute), the collection it goes into on a managed
 * connection, whether that collection is dropped first, and the notes about settings the remote
 * server does not apply.
 */
record PendingImport(DataFormat format, Path path, String database, String collection, SourceConnection connection,
		boolean dropCollection, List<String> warnings) {

	List<String> getWarnings() {
		return warnings;
	}

	/** The import task, described as coming from the named task (none when blank). */
	ImportTask toTask(String taskName) {
		// Named after the file and the database.collection target; the full path is what the
		// server reads.
		return new ImportTask("Import " + ImportTaskBuilder.fileNameOf(path) + " into " + database + "." + collection,
				ImportTaskBuilder.describeTask(taskName, path), null, connection.connectionId(), database, collection,
				format, path.toString(), dropCollection);
	}
}

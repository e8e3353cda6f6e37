package app.lens;

import java.util.ArrayList;
import java.util.List;

import t3.utils.export.source.CollectionExportSource;

/**
 * An export unit that passed the checks: its format, the collection (or find query) it reads on a
 * managed connection, the name of the file it writes and the query it runs with.
 */
record ExportUnit(FileFormatSpec format, CollectionExportSource source, SourceConnection connection, String fileName,
		ExportOptions options) {

	/** The export task, described as coming from the named task (none when blank). */
	ExportTask toDefinition(String sourceName) {
		// Example: database "shop" and collection "orders" give "shop.orders" in the task name.
		String collection = source.getDatabaseName() + "." + source.getCollectionName();
		// projectId stays null; filter and projection come from the query options, the JSON
		// notation from the format.
		return new ExportTask("Export " + collection + " to " + fileName,
				ExportTaskValidator.storageNote(sourceName, fileName), null, connection.connectionId(),
				source.getDatabaseName(), source.getCollectionName(), format.format(), fileName, options.query(),
				options.projection(), format.jsonFormat());
	}

	/** The notes about the format and the query settings the remote server does not apply. */
	List<String> notes() {
		List<String> notes = new ArrayList<>(format.notes());
		notes.addAll(options.warnings());
		return notes;
	}
}

package app.lens;

import java.util.List;

import t3.utils.export.source.CollectionExportSource;
import t3.utils.export.target.SelectionTarget;

/**
 * An export unit that passed the checks for a copy: the managed connection, the collection (or find
 * query) it reads, the collection it copies to on the same connection, the query it runs with and
 * the notes about settings the remote server does not apply.
 */
record ExportUnitPlan(SourceConnection connection, CollectionExportSource source, SelectionTarget destination,
		ExportOptions translation, List<String> warnings) {

	/** The copy task, described as coming from the named task (none when blank). */
	CopyTask toSpec(String startedBy) {
		String from = source.getDatabaseName() + "." + source.getCollectionName();
		String to = destination.getDatabaseName() + "." + destination.getSelectionName();
		// A blank name gives the generic description; otherwise the name is quoted, e.g. "From the
		// export task 'Nightly'."
		String description = ExportTaskConverter.isBlankText(startedBy) ? "From an export to another collection."
				: "From the export task '" + startedBy + "'.";
		// Source and target use the one connection id; projectId stays null.
		return new CopyTask("Copy " + from + " to " + to, description, null, connection.connectionId(),
				source.getDatabaseName(), source.getCollectionName(), destination.getDatabaseName(),
				destination.getSelectionName(), translation.query(), translation.projection());
	}
}

package t3.utils.export.model;

import t3.utils.export.ImportSource;
import t3.utils.export.formatoptions.ArchiveOptions;

/**
 * A restore of a mongodump archive, with the mongorestore options it runs with.
 */
public class BsonArchiveSource extends ExportSource {

	private final ImportSource input;
	private final ArchiveOptions archiveOptions;

	/** @param input the archive file, or null when none is chosen */
	public BsonArchiveSource(ImportSource input, ArchiveOptions archiveOptions, ExportTarget target) {
		// The target may be null when no collection is chosen yet.
		super(target);
		this.input = input;
		// The flags of the mongorestore command, including any --db and --collection.
		this.archiveOptions = archiveOptions;
	}

	public ImportSource getInput() {
		return input;
	}

	public ArchiveOptions getArchiveOptions() {
		return archiveOptions;
	}
}

package t3.utils.export.formatoptions;

import java.util.List;
import java.util.Optional;

import app.mongo.tools.OptionName;
import app.utils.PathOption;

/**
 * The mongorestore options of a BSON restore, e.g. --archive=orders.archive --db=shop --drop.
 */
public class ArchiveOptions {

	private final List<PathOption> options;

	public ArchiveOptions(List<PathOption> options) {
		// Copied into an unmodifiable list, so later changes to the caller's list do not reach it;
		// a null list or element throws here.
		this.options = List.copyOf(options);
	}

	/** The options in command line order. */
	public List<PathOption> options() {
		return options;
	}

	/** The first option with that flag (e.g. "--drop"). */
	public Optional<PathOption> option(String flag) {
		// Only the first match counts, so a flag given twice is read from its first occurrence.
		return options.stream().filter(option -> flag.equals(option.getKey())).findFirst();
	}

	/** Whether the restore reads an archive file rather than a dump folder. */
	public boolean isArchive() {
		return option(OptionName.ARCHIVE.getFlag()).isPresent();
	}

	/** The database restored into (--db), or null. */
	public String getDatabase() {
		// Present with no value gives null, the same as absent.
		return option(OptionName.DB.getFlag()).map(PathOption::getValue).orElse(null);
	}

	/** The collection restored into (--collection), or null. */
	public String getCollection() {
		return option(OptionName.COLLECTION.getFlag()).map(PathOption::getValue).orElse(null);
	}
}

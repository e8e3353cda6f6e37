package t3.utils.export.formatoptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import app.mongo.tools.OptionName;
import app.utils.PathOption;

/**
 * The options of a BSON export (mongodump): what is dumped (the whole deployment, a database or a
 * collection), where to (--out or --archive), and the tool's other options.
 */
public class ExportOptions {

	private final String databaseName;
	private final String collectionName;
	private final String readPreference;
	/**
	 * Keyed by option name, so each option appears at most once; the map keeps the order options
	 * were added.
	 */
	private final Map<OptionName, PathOption> options = new LinkedHashMap<>();

	/**
	 * @param databaseName   null dumps the whole deployment
	 * @param collectionName null dumps the whole database
	 * @param readPreference null or blank reads as the tool does by default
	 */
	public ExportOptions(String databaseName, String collectionName, String readPreference) {
		this.databaseName = databaseName;
		// A collection without a database is dropped, so the three kinds never overlap: full,
		// database or collection export.
		this.collectionName = databaseName == null ? null : collectionName;
		this.readPreference = readPreference;
	}

	public ExportOptions add(OptionName name, PathOption option) {
		// A second option of the same name replaces the first but keeps the first's place in the
		// order.
		options.put(name, option);
		return this;
	}

	public Optional<PathOption> getOption(OptionName name) {
		return Optional.ofNullable(options.get(name));
	}

	/** The options in the order they were added. */
	public List<PathOption> getOptions() {
		// A new list each call, so callers may change it freely.
		return new ArrayList<>(options.values());
	}

	/** Whether the dump goes into one archive file rather than a folder. */
	public boolean isArchive() {
		// Checked by option name, whatever the option's value.
		return options.containsKey(OptionName.ARCHIVE);
	}

	public boolean isFullExport() {
		// No database means the whole deployment is dumped.
		return databaseName == null;
	}

	public boolean isDatabaseExport() {
		return databaseName != null && collectionName == null;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public String getReadPreference() {
		return readPreference;
	}
}

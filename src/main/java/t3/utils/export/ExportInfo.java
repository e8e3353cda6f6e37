package t3.utils.export;

import java.nio.file.Path;

/**
 * A database or collection of a dump as it is restored: the names it is restored under (no
 * collection for a whole database) and the file or folder it is read from.
 */
public final class ExportInfo {

	private final String database;
	private final String collection;
	private final Path sourcePath;

	public ExportInfo(String database, String collection, Path sourcePath) {
		this.database = database;
		this.collection = collection;
		this.sourcePath = sourcePath;
	}

	public String getDatabase() {
		return database;
	}

	public String getCollection() {
		return collection;
	}

	public Path getSourcePath() {
		return sourcePath;
	}

	/** "database.collection", or "database.*" for a whole database. */
	public String getNamespace() {
		// A null collection stands for the whole database, e.g. database "shop" gives "shop.*".
		return database + "." + (collection == null ? "*" : collection);
	}
}

package t3.utils.appdata;

import com.thoughtworks.xstream.XStreamException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.pmw.tinylog.Logger;

import t3.utils.connman.storage.ConnectionsReader;

/**
 * Read-only reader for saved SQL connections from the regular edition.
 *
 * Mirrors {@link ConnectionsLoader} but reads the SQL-specific files under the regular edition's roaming folder.
 */
public final class SqlConnectionsLoader {
	/** Folder holding the XStream connections file. */
	private static final String SQL_FOLDER_NAME = "SQL connections";

	/** Legacy flat-file name. */
	private static final String LEGACY_FILE_NAME = "SQLconnections.v100.list";

	private SqlConnectionsLoader() {
		// Utility class
	}

	/**
	 * Loads all saved SQL connections from the regular-edition SQL folder.
	 *
	 * Prefers the XStream file (`SQL connections/3t.connectionmanager.connections`),
	 * falling back to the legacy `SQLconnections.v100.list`. An
	 * {@link IOException} or {@link XStreamException} during parse is logged and treated as "no connections
	 * found."
	 *
	 * @return the list of connections, or an empty list if none exist or they fail to parse
	 */
	public static List loadConnections() {
		// The XStream file wins whenever it exists, even if it then fails to parse. In that case
		// the legacy file is not tried.
		Path folder = AppDataPaths.getRoamingFile(SQL_FOLDER_NAME);
		if (Files.exists(folder.resolve("3t.connectionmanager.connections"))) {
			return readXmlConnections(folder);
		}
		Path legacy = AppDataPaths.getRoamingFile(LEGACY_FILE_NAME);
		if (Files.exists(legacy)) {
			return readLegacyConnections(legacy);
		}
		return List.of();
	}

	private static List readXmlConnections(Path folder) {
		try {
			// fromFile is given the folder, not the file inside it.
			return new ConnectionsReader().fromFile(folder).getConnections();
		} catch (IOException | XStreamException ex) {
			Logger.warn(ex, "Failed to read regular-edition connections from {0} — treating as none found.",
					folder);
			return List.of();
		}
	}

	private static List readLegacyConnections(Path file) {
		try {
			// The whole legacy file is read into memory before parsing.
			byte[] bytes = Files.readAllBytes(file);
			return new ConnectionsReader().fromBytes(bytes).getConnections();
		} catch (IOException | XStreamException ex) {
			Logger.warn(ex, "Failed to read regular-edition connections from {0} — treating as none found.", file);
			return List.of();
		}
	}
}

package t3.utils.appdata;

import com.thoughtworks.xstream.XStreamException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.pmw.tinylog.Logger;

import t3.utils.connman.storage.ConnectionsReader;

/**
 * Read-only reader for saved MongoDB connections from the regular edition.
 *
 * Reads connection definitions from the `connections` entry of the regular edition's roaming folder.
 * Never writes back to the regular edition's files.
 *
 * Two on-disk formats are supported:
 *
 * - <strong>XStream file</strong> — `connections/3t.connectionmanager.connections`, parsed by {@link ConnectionsReader}.
 * - <strong>Legacy flat file</strong> — `studio3t.connections.v100.list`.
 *
 * If neither file exists, the loader returns an empty list.
 */
public final class ConnectionsLoader {
	private static final String CONNECTIONS_FOLDER_NAME = "connections";
	private static final String LEGACY_FILE_NAME = "studio3t.connections.v100.list";

	private ConnectionsLoader() {
		// Utility class
	}

	/**
	 * Loads all saved connections from the regular-edition connections folder.
	 *
	 * Prefers the XStream file, falling back to the legacy `studio3t.connections.v100.list`. An {@link IOException} or
	 * {@link XStreamException} during parse is logged and treated as "no connections found".
	 *
	 * @return the list of connections, or an empty list if none exist or they fail to parse
	 */
	public static List loadConnections() {
		// The XStream file wins whenever it exists, even when parsing it fails. The legacy file is
		// only a fallback for a missing XStream file.
		Path folder = AppDataPaths.getRoamingFile(CONNECTIONS_FOLDER_NAME);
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
			// fromFile receives the folder path; the reader is given no file name here.
			return new ConnectionsReader().fromFile(folder).getConnections();
		} catch (IOException | XStreamException ex) {
			Logger.warn(ex, "Failed to read regular-edition connections from {0} — treating as none found.", folder);
			return List.of();
		}
	}

	private static List readLegacyConnections(Path file) {
		try {
			// The legacy file is read fully into memory and parsed from bytes.
			byte[] bytes = Files.readAllBytes(file);
			return new ConnectionsReader().fromBytes(bytes).getConnections();
		} catch (IOException | XStreamException ex) {
			Logger.warn(ex, "Failed to read regular-edition connections from {0} — treating as none found.", file);
			return List.of();
		}
	}
}

package app.utils.connman;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.pmw.tinylog.Logger;

/**
 * A connection source that reads a tool's JSON configuration files: each file found is parsed and
 * handed to {@link #parseConnections(Map)}; a file that cannot be read is skipped.
 */
public abstract class ConnectionSourceBase implements ConnectionSource {

	/** The tool's name. */
	public abstract String getName();

	/** The connections of one parsed configuration file. */
	protected abstract List parseConnections(Map app);

	/** Where the tool keeps its configuration. */
	protected abstract Iterable getConfigFiles();

	/**
	 * Files are read in the order getConfigFiles gives them, and their connections are appended in
	 * that order.
	 */
	@Override
	public List getConnections() {
		List connections = new ArrayList();
		for (Object file : getConfigFiles()) {
			// Every element must be a Path. Anything else throws a ClassCastException outside the
			// try, which ends the whole call.
			Path path = (Path) file;
			// A missing or unreadable file is skipped without a log entry.
			if (!Files.isReadable(path)) {
				continue;
			}
			// A file that fails to read or parse is logged at debug level only, and the
			// connections of the other files are still returned.
			try {
				connections.addAll(parseConnections(Document.parse(Files.readString(path, StandardCharsets.UTF_8))));
			} catch (Exception e) {
				Logger.debug(e, "Cannot import the connections of {}", path);
			}
		}
		return connections;
	}

	@Override
	public String getSourceName() {
		return getName();
	}

	protected Object getValue(Object root, Object... path) {
		return MapValueReader.getValue(root, path);
	}

	protected String getString(Object root, Object... path) {
		return MapValueReader.getString(root, path);
	}

	protected boolean getBoolean(Object root, Object... path) {
		return MapValueReader.getBoolean(root, path);
	}
}

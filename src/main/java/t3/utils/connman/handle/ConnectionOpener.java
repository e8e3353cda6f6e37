package t3.utils.connman.handle;

import app.utils.connman.ConnectionSettings;

/**
 * Where an export gets the connection it reads through.
 */
@FunctionalInterface
public interface ConnectionOpener {

	/** The connection of the settings: the program's open one, or one opened for the export alone. */
	ConnectionHandle connect(ConnectionSettings settings) throws Exception;
}

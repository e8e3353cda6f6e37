package app.utils.connman;

import java.util.List;

import t3.utils.connman.model.ServerEntry;

/**
 * The servers of a connection that are offered for choosing.
 */
@FunctionalInterface
public interface SelectionMenu {

	/**
	 * Returns the servers of the given connection that may be chosen.
	 */
	List<ServerEntry> servers(ConnectionSettings settings);
}

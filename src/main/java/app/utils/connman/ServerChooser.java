package app.utils.connman;

import java.util.List;

import t3.utils.connman.model.ServerEntry;

/**
 * Lets the user pick one of the offered servers (for example from a popup menu); null when the
 * choice is cancelled.
 */
@FunctionalInterface
public interface ServerChooser {

	/**
	 * Returns one of the given servers, or null when cancelled, so callers check for null.
	 */
	ServerEntry choose(List<ServerEntry> servers);
}

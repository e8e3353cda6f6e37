package app.utils.connman;

import java.util.List;
import java.util.function.Consumer;

import t3.utils.connman.model.ServerEntry;

/**
 * Choosing one server of a connection: the menu lists the servers, the handler picks one, and
 * the consumer gets a copy of the connection to that server alone.
 */
final class MenuSelection {

	private final ConnectionSettings settings;

	MenuSelection(ConnectionSettings settings) {
		this.settings = settings;
	}

	void select(ServerChooser handler, SelectionMenu menu, Consumer after) {
		List<ServerEntry> servers = menu.servers(settings);
		// With no servers the handler is never asked.
		if (servers.isEmpty()) {
			return;
		}
		ServerEntry chosen = handler.choose(servers);
		// Null means nothing was chosen, and the consumer is not called.
		if (chosen != null) {
			after.accept(settings.cloneWithServer(chosen));
		}
	}
}

package app.utils.connman;

import java.util.HashMap;
import java.util.Map;

import t3.utils.actions.MenuAction;

/**
 * The quick-connect shortcut of each connection, by connection id. A shortcut belongs to one
 * connection at a time: giving it to a connection takes it from any other.
 */
final class VaultStore {

	/**
	 * Guarded by the class lock: every access goes through a static synchronized method.
	 */
	private static final Map<String, MenuAction> SHORTCUTS = new HashMap<>();

	private VaultStore() {
	}

	static synchronized MenuAction get(String connectionId) {
		return SHORTCUTS.get(connectionId);
	}

	static synchronized void put(String connectionId, MenuAction shortcut) {
		if (shortcut == null) {
			// A null shortcut clears the connection's entry.
			SHORTCUTS.remove(connectionId);
			return;
		}
		// Matching is by equals, so any connection holding an equal shortcut loses it first.
		SHORTCUTS.values().removeIf(shortcut::equals);
		SHORTCUTS.put(connectionId, shortcut);
	}
}

package app.eldanex.gui;

import java.util.function.Supplier;

/**
 * Gives the menu state of one node type.
 */
final class NodeMenuState {
	private final Class<?> type;
	private final Supplier<ConnectionOptions> state;

	NodeMenuState(Class<?> type, Supplier<ConnectionOptions> state) {
		this.type = type;
		this.state = state;
	}

	/** The state when the node has this entry's type, else null. */
	ConnectionOptions resolve(Object node) {
		// The supplier runs only for a matching node. A null node never matches.
		return type.isInstance(node) ? state.get() : null;
	}
}

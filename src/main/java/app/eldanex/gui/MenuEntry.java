package app.eldanex.gui;

import java.util.function.BooleanSupplier;

import t3.utils.actions.MenuAction;

/**
 * A shortcut of the connection tree that applies to one kind of node: the action, the node type,
 * when it is enabled and what it runs.
 */
final class MenuEntry {
	private final MenuAction action;
	private final Class<?> type;
	/**
	 * Kept as a supplier, so it is evaluated when asked rather than once here.
	 */
	private final BooleanSupplier enabled;
	private final Runnable handler;

	/**
	 * No argument is checked; a null is stored as null.
	 */
	MenuEntry(MenuAction action, Class<?> type, BooleanSupplier enabled, Runnable handler) {
		this.action = action;
		this.type = type;
		this.enabled = enabled;
		this.handler = handler;
	}

	MenuAction getAction() {
		return action;
	}

	Class<?> getType() {
		return type;
	}

	BooleanSupplier getEnabled() {
		return enabled;
	}

	Runnable getHandler() {
		return handler;
	}
}

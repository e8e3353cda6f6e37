package t3.utils.menu;

import t3.utils.shortcuts.ShortcutTable;

/**
 * Holds the shortcuts that work in every window of the program.
 */
public final class MenuRegistry {

	/**
	 * There is one instance for the whole program. Its table is shared, so a change is seen by
	 * every window.
	 */
	public static final MenuRegistry INSTANCE = new MenuRegistry();

	private final ShortcutTable shortcutTable = new ShortcutTable();

	private MenuRegistry() {
	}

	/** The shortcuts tried after those of the active window. */
	public ShortcutTable getShortcutTable() {
		return shortcutTable;
	}
}

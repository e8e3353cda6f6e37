package t3.utils.keys;

import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.actions.MenuAction;
import t3.utils.prefs.PropertyStore;
import t3.utils.settings.PropertyStoreProvider;
import t3.utils.shortcuts.ShortcutTable;

/**
 * The keyboard shortcuts of the actions: the default of each {@link MenuAction} unless the user
 * chose another in the keymap (kept in the property store "keymap"), and the helpers that show
 * them on menu and tool items.
 */
public final class KeyBindings {

	/**
	 * Each entry maps an action name to its accelerator as a decimal string.
	 */
	static final String STORE_NAME = "keymap";

	private KeyBindings() {
	}

	private static PropertyStore keymap() {
		return PropertyStoreProvider.getInstance().getStore(STORE_NAME);
	}

	// ---- the keymap ----

	/** The action's shortcut as an SWT accelerator; 0 for none. */
	public static int getAccelerator(MenuAction action) {
		String stored = keymap().getProperty(action.name());
		if (stored != null) {
			try {
				// A stored 0 means "no shortcut" and overrides the default. Only restoreDefault()
				// brings the default back.
				return Integer.parseInt(stored);
			} catch (NumberFormatException e) {
				// an unreadable entry counts as not set
			}
		}
		return action.getDefaultAccelerator();
	}

	/** Gives the action another shortcut (0 for none) and saves the keymap. */
	public static void setAccelerator(MenuAction action, int accelerator) {
		PropertyStore store = keymap();
		// Stored even when it equals the default, so later default changes do not reach this
		// action.
		store.setProperty(action.name(), accelerator);
		store.save();
	}

	/** Gives the action its default shortcut back. */
	public static void restoreDefault(MenuAction action) {
		PropertyStore store = keymap();
		// Removing the entry lets getAccelerator() fall back to the action's default.
		store.remove(action.name());
		store.save();
	}

	/** The shortcut as shown to the user, e.g. "Ctrl+N"; empty for none. */
	public static String getShortcutText(MenuAction action) {
		int accelerator = getAccelerator(action);
		return accelerator == 0 ? "" : LegacyActionTools.convertAccelerator(accelerator);
	}

	// ---- keys used directly ----

	public static int enterKey() {
		return SWT.CR;
	}

	public static int confirm() {
		// MOD1 is Ctrl, or Command on macOS.
		return SWT.MOD1 | SWT.CR;
	}

	public static int findKey() {
		return getAccelerator(MenuAction.FIND_REPLACE_OPEN_FIND);
	}

	public static int connectShortcut() {
		return getAccelerator(MenuAction.MAIN_MENU_FILE_CONNECT);
	}

	public static boolean hasFlag(int stateMask, int flag) {
		return (stateMask & flag) != 0;
	}

	// ---- menu items ----

	private static void showShortcut(MenuItem item, MenuAction action) {
		String text = item.getText();
		int tab = text.indexOf('\t');
		// Drops a shortcut shown earlier, so repeated calls or a changed keymap never stack
		// shortcuts.
		if (tab >= 0) text = text.substring(0, tab);
		String shortcut = getShortcutText(action);
		item.setText(shortcut.isEmpty() ? text : text + '\t' + shortcut);
	}

	/**
	 * Gives the menu item the action's shortcut (which then selects it) and shows it. A null item
	 * (one the licence leaves out of its menu) is passed over, as SwtUtils does.
	 */
	public static void bind(MenuItem item, MenuAction action) {
		if (item == null) return;
		item.setAccelerator(getAccelerator(action));
		showShortcut(item, action);
	}

	/**
	 * Shows the action's shortcut on the menu item; the table runs the item when the shortcut is
	 * pressed (while the item is enabled).
	 */
	public static void bind(MenuItem item, MenuAction action, ShortcutTable table) {
		showShortcut(item, action);
		// The item gets no accelerator of its own; the table runs it, and only while the item
		// exists and is enabled.
		table.bind(action).enabledWhen(() -> !item.isDisposed() && item.isEnabled()).runs(() -> {
			if (item.isDisposed()) return;
			// Sending a selection event does not change a check or radio item, so its state is
			// flipped first, as a click would.
			if ((item.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) item.setSelection(!item.getSelection());
			Event event = new Event();
			event.widget = item;
			item.notifyListeners(SWT.Selection, event);
		});
	}

	public static void bindShortcut(MenuItem item, MenuAction action, ShortcutTable table) {
		bind(item, action, table);
	}

	public static void applyShortcut(MenuItem item, MenuAction action, ShortcutTable table) {
		bind(item, action, table);
	}

	public static void applyShortcut(MenuItem item, MenuAction action) {
		bind(item, action);
	}

	public static void applyAccelerator(MenuItem item, MenuAction action) {
		bind(item, action);
	}

	public static void setAccelerator(MenuItem item, MenuAction action) {
		bind(item, action);
	}

	public static void bindAction(MenuItem item, MenuAction action) {
		bind(item, action);
	}

	public static void bindAccelerator(MenuItem item, MenuAction action) {
		bind(item, action);
	}

	// ---- tool items ----

	/** Sets the tool tip, followed by the action's shortcut in brackets and the suffix. */
	public static void bindToolItem(ToolItem item, String toolTip, MenuAction action, String suffix) {
		String shortcut = getShortcutText(action);
		// For example, tool tip "Find" with shortcut "Ctrl+F" gives "Find (Ctrl+F)", then the
		// suffix. A null suffix adds nothing.
		item.setToolTipText(toolTip + (shortcut.isEmpty() ? "" : " (" + shortcut + ")") + (suffix == null ? "" : suffix));
	}

	public static void bind(ToolItem item, String toolTip, MenuAction action) {
		bindToolItem(item, toolTip, action, "");
	}

	public static void register(ToolItem item, String toolTip, MenuAction action, String suffix) {
		bindToolItem(item, toolTip, action, suffix);
	}

	public static void register(ToolItem item, String toolTip, MenuAction action) {
		bindToolItem(item, toolTip, action, "");
	}

	public static void setToolTip(ToolItem item, String toolTip, MenuAction action) {
		bindToolItem(item, toolTip, action, "");
	}
}

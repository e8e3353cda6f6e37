package t3.utils.shortcuts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;

import t3.utils.actions.MenuAction;
import t3.utils.keys.KeyBindings;

/**
 * The keyboard shortcuts of one view or window: each entry is a key (an SWT accelerator, given
 * directly or by the {@link MenuAction} whose shortcut it is) with the work it starts and the
 * condition under which it is enabled. A key event is matched with {@link #matchPrimary} (key
 * presses) or {@link #matchSecondary} (traversal keys).
 */
public class ShortcutTable {

	/**
	 * Kept in the order they were bound; handle tries them in this order, so the first enabled
	 * match for a key wins.
	 */
	private final List<Entry> entries = new ArrayList<>();

	public ShortcutTable() {
	}

	/** The entry of an action's shortcut. */
	public Entry bind(MenuAction action) {
		// Accelerator 0 because the key is read from KeyBindings at each match, so a changed user
		// shortcut applies without binding again.
		Entry entry = new Entry(action, 0);
		entries.add(entry);
		return entry;
	}

	/** The entry of a key given as an SWT accelerator. */
	public Entry bind(int accelerator) {
		Entry entry = new Entry(null, accelerator);
		entries.add(entry);
		return entry;
	}

	public Entry forAction(MenuAction action) {
		return bind(action);
	}

	public Entry add(MenuAction action) {
		return bind(action);
	}

	public Entry addAction(MenuAction action) {
		return bind(action);
	}

	public Entry bindAction(MenuAction action) {
		return bind(action);
	}

	public Entry entry(MenuAction action) {
		return bind(action);
	}

	public Entry action(MenuAction action) {
		return bind(action);
	}

	public Entry shortcut(MenuAction action) {
		return bind(action);
	}

	public Entry bindKey(int accelerator) {
		return bind(accelerator);
	}

	public Entry bindCode(int accelerator) {
		return bind(accelerator);
	}

	public Entry on(int accelerator) {
		return bind(accelerator);
	}

	public Entry register(int accelerator) {
		return bind(accelerator);
	}

	/** The entry of the key {@code modifiers + keyCode}. */
	public Entry addKey(int modifiers, int keyCode) {
		// Modifier bits and key code are joined with OR. For example, addKey(SWT.MOD1, 's')
		// matches MOD1+S, because the letter is uppercased both here and on the pressed key.
		return bind(modifiers | keyCode);
	}

	/**
	 * Runs the enabled entry of the pressed key, if any.
	 *
	 * @return true if an entry ran (the event is then consumed)
	 */
	public boolean handle(int keyCode, int stateMask) {
		// Only the modifier bits of the state mask count, and letters are uppercased, so 's' and
		// 'S' reach the same entry.
		int pressed = (stateMask & SWT.MODIFIER_MASK) | normalize(keyCode);
		if (pressed == 0) {
			// no key: entries of actions without a shortcut are never run by a key
			return false;
		}
		// Iterates over a copy so that a handler may bind new entries during the loop without a
		// ConcurrentModificationException.
		for (Entry entry : new ArrayList<>(entries)) {
			// Entries without work are skipped, and an entry's enabled condition is evaluated only
			// when its key matches.
			if (entry.handler != null && entry.getAccelerator() == pressed && entry.isEnabled()) {
				if (entry.trigger != null) {
					if (entry.trigger.getAsBoolean()) {
						return true;
					}
					// A trigger that returned false lets later entries with the same key try.
					// Plain work always ends the search.
					continue;
				}
				entry.handler.run();
				return true;
			}
		}
		return false;
	}

	private static int normalize(int keyCode) {
		return Character.isLetter(keyCode) ? Character.toUpperCase(keyCode) : keyCode;
	}

	private static boolean isTraversalKey(int keyCode) {
		return keyCode == SWT.TAB || keyCode == SWT.ESC || keyCode == SWT.CR || keyCode == SWT.PAGE_UP
				|| keyCode == SWT.PAGE_DOWN;
	}

	/** Matches a key press (not a traversal key) against the table. */
	public static boolean matchPrimary(ShortcutTable table, int keyCode, int stateMask) {
		// Traversal keys reach only matchSecondary, so the two match methods never both handle one
		// key code.
		return table != null && !isTraversalKey(keyCode) && table.handle(keyCode, stateMask);
	}

	/** Matches a traversal key (Tab, Escape, Return, Page Up/Down) against the table. */
	public static boolean matchSecondary(ShortcutTable table, int keyCode, int stateMask) {
		return table != null && isTraversalKey(keyCode) && table.handle(keyCode, stateMask);
	}

	/** One shortcut: its key, its work and when it is enabled. */
	public static final class Entry {

		private final MenuAction action;
		private final int accelerator;
		private Runnable handler;
		private BooleanSupplier trigger;
		private BooleanSupplier enabled = () -> true;

		Entry(MenuAction action, int accelerator) {
			this.action = action;
			this.accelerator = accelerator;
		}

		/** The key: the user's shortcut for the action, else the given one. */
		public int getAccelerator() {
			// An action without a shortcut yields 0, which never matches because handle rejects a
			// pressed value of 0.
			int acc = action != null ? KeyBindings.getAccelerator(action) : accelerator;
			int key = acc & SWT.KEY_MASK;
			// Only the key part is uppercased; the modifier bits are kept unchanged.
			return (acc & SWT.MODIFIER_MASK) | normalize(key);
		}

		public MenuAction getAction() {
			return action;
		}

		boolean isEnabled() {
			return enabled.getAsBoolean();
		}

		public Entry runs(Runnable work) {
			handler = work;
			return this;
		}

		public Entry to(Runnable work) {
			return runs(work);
		}

		public Entry run(Runnable work) {
			return runs(work);
		}

		public Entry execute(Runnable work) {
			return runs(work);
		}

		public Entry onRun(Runnable work) {
			return runs(work);
		}

		public Entry onAction(Runnable work) {
			return runs(work);
		}

		public Entry onTrigger(Runnable work) {
			return runs(work);
		}

		/** Work that tells whether it used the key; when it did not, the key goes on to later entries. */
		public Entry onTrigger(BooleanSupplier work) {
			trigger = work;
			// The handler is set as well so that handle's null check passes. A later call to runs
			// replaces the handler, but the trigger still takes precedence.
			handler = work::getAsBoolean;
			return this;
		}

		public Entry setAction(Runnable work) {
			return runs(work);
		}

		public Entry setHandler(Runnable work) {
			return runs(work);
		}

		public Entry handler(Runnable work) {
			return runs(work);
		}

		public Entry handle(Runnable work) {
			return runs(work);
		}

		public Entry bind(Runnable work) {
			return runs(work);
		}

		public Entry onInvoke(Runnable work) {
			return runs(work);
		}

		public Entry enabledWhen(BooleanSupplier condition) {
			enabled = condition;
			return this;
		}

		public Entry enabledIf(BooleanSupplier condition) {
			return enabledWhen(condition);
		}

		public Entry setEnabledCondition(BooleanSupplier condition) {
			return enabledWhen(condition);
		}
	}
}

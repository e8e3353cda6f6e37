package t3.utils.shortcuts;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Control;

/**
 * Attaches a shortcut table to a control: a key pressed while the control has the focus runs the
 * table's entry for it, and that key press goes no further.
 */
public final class ShortcutRegistry {

	private ShortcutRegistry() {
	}

	public static void register(Control control, ShortcutTable table) {
		control.addListener(SWT.KeyDown, event -> {
			// A key press already cancelled by an earlier listener is not matched again, so it
			// does not run a second entry.
			if (event.doit && ShortcutTable.matchPrimary(table, event.keyCode, event.stateMask)) {
				// Clearing doit cancels the key press, so the control does not also act on it.
				event.doit = false;
			}
		});
	}

	/** The same as a key listener, for controls that take one (a key press that ran an entry goes no further). */
	public static KeyListener keyListener(ShortcutTable table) {
		return new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Same rule as register: a cancelled event is left alone.
				if (e.doit && ShortcutTable.matchPrimary(table, e.keyCode, e.stateMask)) {
					e.doit = false;
				}
			}
		};
	}
}

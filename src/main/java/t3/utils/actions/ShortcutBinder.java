package t3.utils.actions;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;

import t3.utils.shortcuts.ShortcutTable;

/**
 * Makes the shortcuts of a table work while a control has the focus.
 */
public final class ShortcutBinder {

	private ShortcutBinder() {
	}

	public static void install(Control control, ShortcutTable table) {
		Listener listener = event -> {
			// An event already cancelled by an earlier listener is left alone. A handled key is
			// cancelled so the control does not act on it too.
			if (event.doit && table.handle(event.keyCode, event.stateMask)) event.doit = false;
		};
		control.addListener(SWT.KeyDown, listener);
	}

	/**
	 * Same as install.
	 */
	public static void bind(Control control, ShortcutTable table) {
		install(control, table);
	}
}

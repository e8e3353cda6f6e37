package t3.utils.keys;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

/**
 * Key listeners built from key bindings.
 */
public final class KeyListeners {

	private KeyListeners() {
	}

	/** A listener that runs the bound action of each pressed key (the keypad Enter counts as Enter). */
	public static KeyListener create(KeyBindingBuilder bindings) {
		return new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// The keypad Enter is mapped to CR, so a binding for Enter covers both keys.
				int key = e.keyCode == SWT.KEYPAD_CR ? SWT.CR : e.keyCode;
				// Only modifier bits are kept, so other state bits such as mouse buttons do not
				// stop a match.
				Runnable action = bindings.actionFor(key | (e.stateMask & SWT.MODIFIER_MASK));
				if (action != null) {
					// Only a bound key is consumed; unbound keys keep their default handling.
					e.doit = false;
					action.run();
				}
			}
		};
	}
}

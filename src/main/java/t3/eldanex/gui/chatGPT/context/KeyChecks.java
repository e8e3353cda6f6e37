package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.SWT;

/**
 * Key event classification helpers.
 *
 * <p>Provides static predicates for determining whether a key code
 * is a carriage return or line feed, whether Ctrl or Command is held,
 * or whether Shift is absent.</p>
 */
final class KeyChecks {

	private KeyChecks() {}

	/**
 * Check if the key code is a carriage return or line feed.
 *
 * @param keyCode SWT key code
 * @return {@code true} for {@link SWT#CR} or {@link SWT#LF}
 */
static boolean isLineBreak(int keyCode) {
		return keyCode == SWT.CR || keyCode == SWT.LF;
	}

	/**
 * Check if the Ctrl or Command modifier is set.
 *
 * @param stateMask SWT state mask from the key event
 * @return {@code true} when Ctrl or Command is held
 */
static boolean hasModifierKeys(int stateMask) {
		// True when Ctrl or Command is held, so either modifier counts on every platform.
		return (stateMask & (SWT.CTRL | SWT.COMMAND)) != 0;
	}

	/**
 * Check if the Shift modifier is not set.
 *
 * @param stateMask SWT state mask from the key event
 * @return {@code true} when Shift is absent
 */
static boolean isPlainKey(int stateMask) {
		// Only Shift is tested, and other modifiers do not make a key non-plain.
		return (stateMask & SWT.SHIFT) == 0;
	}
}

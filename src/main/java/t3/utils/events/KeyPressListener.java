package t3.utils.events;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

/**
 * A key listener that only acts when a key is pressed; releases are ignored.
 */
@FunctionalInterface
public interface KeyPressListener extends KeyListener {

	@Override
	void keyPressed(KeyEvent e);

	/**
	 * Empty, so a lambda need only give keyPressed.
	 */
	@Override
	default void keyReleased(KeyEvent e) {
	}
}

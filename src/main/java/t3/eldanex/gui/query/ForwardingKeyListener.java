/*
 * Adapts a plain SWT KeyListener to the KeyPressListener interface by handing every key-press
 * event, unchanged, to the wrapped delegate.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

import t3.utils.events.KeyPressListener;

class ForwardingKeyListener implements KeyPressListener {

	final KeyListener delegate;

	final KeyHandlerHost host;

	ForwardingKeyListener(final KeyHandlerHost host, final KeyListener delegate) {
		this.host = host;
		this.delegate = delegate;
	}

	@Override
	public void keyPressed(final KeyEvent e) {
		delegate.keyPressed(e);
	}

}

/*
 * Holds the popup and passes each key-pressed event to it unchanged; key releases are not handled.
 */
package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * Forwards key presses to ContextPopup.onTreeKey.
 */
class KeyEventForwarder extends KeyAdapter {
final ContextPopup panel;

KeyEventForwarder(ContextPopup panel) {
    this.panel = panel;
}

@Override
public void keyPressed(KeyEvent e) { 
	panel.onTreeKey(e);
}
}

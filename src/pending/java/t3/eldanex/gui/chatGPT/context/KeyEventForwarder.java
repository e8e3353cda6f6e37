package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * Forwards key presses to DocumentsView.onTreeKey.
 */
class KeyEventForwarder extends KeyAdapter {
final DocumentsView panel;

KeyEventForwarder(DocumentsView panel) {
    this.panel = panel;
}

@Override
public void keyPressed(KeyEvent e) { 
	panel.onTreeKey(e);
}
}

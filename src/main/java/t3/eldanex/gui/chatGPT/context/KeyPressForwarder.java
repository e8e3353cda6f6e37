/*
 * Passes every key press to the owner's callbacks' key-press handler, except a press whose
 * character is a space.
 */
package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class KeyPressForwarder extends KeyAdapter {

    final TreeRowControls owner;

    KeyPressForwarder(TreeRowControls owner) {
        this.owner = owner;
    }

    @Override
    public void keyPressed(KeyEvent event) {
        if (event.character == ' ') return;
        owner.callbacks.getKeyPressHandler().accept(event);
    }
}

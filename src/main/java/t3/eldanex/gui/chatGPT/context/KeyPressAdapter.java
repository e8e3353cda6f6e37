package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * Forwards key presses to the owner's handler, looked up at each event so a replaced handler takes
 * effect.
 */
class KeyPressAdapter extends KeyAdapter {

  final TreeRowControls owner;

  // --- Constructors ---

  KeyPressAdapter(final TreeRowControls aOwner) {
    super();
    this.owner = aOwner;
  }

  // --- Listener implementation ---

  /** Forwards the key event to the owner's key press handler. */
  @Override
  public void keyPressed(final KeyEvent e) {
    // Fails on a null handler; the owner must supply one before keys arrive.
    this.owner.callbacks.getKeyPressHandler().accept(e);
  }
}

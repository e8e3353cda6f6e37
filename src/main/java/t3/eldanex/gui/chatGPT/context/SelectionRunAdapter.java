/*
 * An SWT selection adapter that runs its Runnable on every widgetSelected call and ignores the
 * event. It also keeps the ChatInputPanel it was created with.
 */
package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SelectionRunAdapter extends SelectionAdapter {

  final Runnable action;

  final ChatInputPanel composite;

  // --- Constructors ---

  SelectionRunAdapter(final ChatInputPanel moduleSelectionComposite, final Runnable action) {
    super();
    this.composite = moduleSelectionComposite;
    this.action = action;
  }

  // --- Listener implementation ---

  /** Runs the action on selection. */
  @Override
  public void widgetSelected(final SelectionEvent e) {
    action.run();
  }
}

/*
 * Adapter that runs its stored Runnable on each selection event and does nothing when the Runnable
 * is null. The owner panel is stored but never read here.
 */
package t3.eldanex.gui.activation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunnableSelectionListener
  extends SelectionAdapter {

  final Runnable action;

  final LicenseMessagePanel owner;

  RunnableSelectionListener(LicenseMessagePanel owner, Runnable action) {
    this.owner = owner;
    this.action = action;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    if (action != null) {
      action.run();
    }
  }
}

/*
 * Handles a press of the cancel control: while the panel reports a pending status it cancels the
 * current request, and otherwise it tells the user nothing can be cancelled.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.connection.MessageDialogs;

class CancelOperationListener extends SelectionAdapter {

  final DocsPanel panel;

  CancelOperationListener(DocsPanel panel) {
    this.panel = panel;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    if (panel.statusPending) {
      panel.getCurrentRequest().cancel();
    } else {
      MessageDialogs.showInfo(panel.getShell(), "Cancel operation",
          "The current server-side operation cannot be cancelled.");
    }
  }
}

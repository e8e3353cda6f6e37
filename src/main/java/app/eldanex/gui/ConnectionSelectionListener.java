/*
 * Menu selection listener that opens the server status view for the ServerEntry captured at
 * construction, using the owning menu builder's window event hub.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.connman.model.ServerEntry;

class ConnectionSelectionListener extends SelectionAdapter {

  final MainMenuBuilder owner;
  final ServerEntry connection;

  ConnectionSelectionListener(final MainMenuBuilder owner,
      final ServerEntry connection) {
    this.owner = owner;
    this.connection = connection;
  }

  @Override
  public void widgetSelected(final SelectionEvent event) {
    owner.appWindow.getEventHub().openServerStatus(this.connection);
  }
}

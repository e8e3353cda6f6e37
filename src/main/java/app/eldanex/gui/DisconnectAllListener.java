/*
 * Responds to a menu selection by calling syncConnections on the owner's context with the
 * connection list given at construction and a new empty set; the list is kept by reference, not
 * copied.
 */
package app.eldanex.gui;

import java.util.HashSet;
import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Disconnects all connections.
 *
 */
class DisconnectAllListener extends SelectionAdapter {
  final List connections;
  final ConnectionTreeMenuBuilder owner;

  DisconnectAllListener(ConnectionTreeMenuBuilder owner, List connections) {
    this.owner = owner;
    this.connections = connections;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    owner.context.syncConnections(connections, new HashSet<>());
  }
}

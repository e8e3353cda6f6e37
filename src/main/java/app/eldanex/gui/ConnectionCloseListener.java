package app.eldanex.gui;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/**
 * When the watched charts panel is disposed, closes the connection that was opened for it alone
 * (a dedicated server).
 */
class ConnectionCloseListener implements DisposeListener {
  final StatusTarget resource;
  final ViewLauncher parent;

  ConnectionCloseListener(ViewLauncher parent, StatusTarget resource) {
    this.parent = parent;
    this.resource = resource;
  }

  @Override
  public void widgetDisposed(DisposeEvent event) {
    // A connection shared with the tree stays open.
    if (resource.ownsConnection()) {
      resource.getConnection().close();
    }
  }
}

package app.eldanex.gui;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/**
 * When the watched widget is disposed, closes the resource's charts view if the resource is still
 * open.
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
    // An already closed resource is skipped so its charts view is not closed twice.
    if (resource.isOpen()) {
      resource.getChartsView().close();
    }
  }
}

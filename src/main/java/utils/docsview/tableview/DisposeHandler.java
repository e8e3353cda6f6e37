/*
 * Passes the widget's dispose event on to the owning DocsTableView's onDisposed, so the view's
 * cleanup runs when the widget is disposed.
 */
package utils.docsview.tableview;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

class DisposeHandler implements DisposeListener {

  final DocsTableView owner;

  DisposeHandler(DocsTableView tableView) {
    this.owner = tableView;
  }

  @Override
  public void widgetDisposed(DisposeEvent event) {
    owner.onDisposed();
  }
}

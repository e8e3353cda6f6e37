/*
 * On selection, refreshes the docs panel and then shows its previous page.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ViewRefreshListener extends SelectionAdapter {

  final DocsPanel panel;

  ViewRefreshListener(DocsPanel panel) {
    this.panel = panel;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    panel.refreshView();
    panel.showPreviousPage();
  }
}

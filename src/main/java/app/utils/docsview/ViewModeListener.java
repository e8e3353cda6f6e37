/*
 * On selection, refreshes the docs panel and then switches it to the tree, table or JSON
 * presentation that matches its current view type.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ViewModeListener extends SelectionAdapter {

  final DocsPanel panel;

  ViewModeListener(DocsPanel panel) {
    this.panel = panel;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    panel.refreshView();

    final DocumentsViewType viewType = panel.getViewType();

    panel.setViewType(viewType);

    // Only the three listed types cause a switch; any other view type leaves the presentation as
    // it is.
    switch (viewType) {
      case TREE:
        panel.switchToTreeView(true);
        break;
      case TABLE:
        panel.switchToTableView(true);
        break;
      case JSON:
        panel.switchToJsonView(true);
        break;
    }
  }
}

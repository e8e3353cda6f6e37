package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Refreshes the given tree whenever the item is selected.
 */
class TreeRefreshSelectionListener extends SelectionAdapter {
  final ConnectionTreeBase target;

  TreeRefreshSelectionListener(ConnectionTreeBase target) {
    this.target = target;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    target.refresh();
  }
}

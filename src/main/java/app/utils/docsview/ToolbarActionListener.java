/*
 * Toolbar listener that asks the controller to export documents on every selection event.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ToolbarActionListener extends SelectionAdapter {

  final ToolbarController target;

  ToolbarActionListener(ToolbarController target) {
    this.target = target;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    target.exportDocuments();
  }
}

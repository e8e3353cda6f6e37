/*
 * On selection, refreshes the docs panel and then recounts its documents in UPDATE_COUNTER dialog
 * mode.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class UpdateCounterListener extends SelectionAdapter {

  final DocsPanel panel;

  UpdateCounterListener(DocsPanel panel) {
    this.panel = panel;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    panel.refreshView();
    panel.countDocuments(DialogMode.UPDATE_COUNTER);
  }
}

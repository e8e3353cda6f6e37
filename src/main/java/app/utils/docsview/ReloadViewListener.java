/*
 * On selection, refreshes the live collection view first and then reloads its current page.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ReloadViewListener extends SelectionAdapter {

  final LiveCollectionView view;

  ReloadViewListener(LiveCollectionView view) {
    this.view = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    view.refreshView();
    view.reloadPage();

  }
}

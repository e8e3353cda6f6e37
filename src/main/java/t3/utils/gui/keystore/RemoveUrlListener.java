package t3.utils.gui.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Removes the selected URLs from the shared endpoint set and shows the table again.
 */
class RemoveUrlListener extends SelectionAdapter {
   final AuthenticationPanel panel;

   RemoveUrlListener(AuthenticationPanel p) {
      super();
      panel = p;
   }

   @Override
   public void widgetSelected(final SelectionEvent event) {
      // An empty selection removes nothing. The viewer does not watch the set, so it is refreshed
      // afterwards.
      panel.remoteToolsEndpoints.removeAll(panel.getSelectedUrls());
      panel.urlTable.refresh();
   }
}

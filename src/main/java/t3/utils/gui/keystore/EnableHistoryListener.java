package t3.utils.gui.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Turns Collection History on or off as the check box says.
 */
class EnableHistoryListener extends SelectionAdapter {
   final CollectionHistoryPanel panel;

   EnableHistoryListener(CollectionHistoryPanel p) {
      super();
      panel = p;
   }

   @Override
   public void widgetSelected(SelectionEvent e) {
      // Passes the check box state after the click to the panel.
      panel.setHistoryEnabled(panel.enableCheck.getSelection());
   }
}

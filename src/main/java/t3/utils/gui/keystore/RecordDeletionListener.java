package t3.utils.gui.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Records document deletions or not, as the check box says.
 */
class RecordDeletionListener extends SelectionAdapter {
   final CollectionHistoryPanel panel;

   RecordDeletionListener(CollectionHistoryPanel p) {
      super();
      panel = p;
   }

   @Override
   public void widgetSelected(SelectionEvent e) {
      // Passes the check box state to the panel's setter each time the box is toggled.
      panel.setRecordDelete(panel.deleteCheck.getSelection());
   }
}

package t3.utils.gui.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Records document updates or not, as the check box says.
 */
class RecordUpdateListener extends SelectionAdapter {
   final CollectionHistoryPanel panel;

   RecordUpdateListener(CollectionHistoryPanel p) {
      super();
      panel = p;
   }

   @Override
   public void widgetSelected(SelectionEvent e) {
      // Passes the check box state to the panel's setter each time the box is toggled.
      panel.setRecordUpdate(panel.updateCheck.getSelection());
   }
}

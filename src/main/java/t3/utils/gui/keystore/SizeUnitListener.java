package t3.utils.gui.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * A new size unit changes the range of the size.
 */
class SizeUnitListener extends SelectionAdapter {
   final CollectionHistoryPanel panel;

   SizeUnitListener(CollectionHistoryPanel p) {
      super();
      panel = p;
   }

   @Override
   public void widgetSelected(SelectionEvent e) {
      // Each unit has its own allowed range, so the size limits are recomputed on every unit
      // change.
      panel.updateSizeLimits();
   }
}

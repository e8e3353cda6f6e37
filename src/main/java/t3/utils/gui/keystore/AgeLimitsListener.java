/*
 * Makes a button selection recompute the collection history panel's age limits.
 */
package t3.utils.gui.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class AgeLimitsListener extends SelectionAdapter {
   final CollectionHistoryPanel panel;

   AgeLimitsListener(CollectionHistoryPanel p) {
      super();
      panel = p;
   }

   @Override
   public void widgetSelected(SelectionEvent e) {
      panel.updateAgeLimits();
   }
}

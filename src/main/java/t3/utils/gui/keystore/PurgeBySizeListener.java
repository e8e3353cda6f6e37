package t3.utils.gui.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Purges by size or not, and enables the size fields to match.
 */
class PurgeBySizeListener extends SelectionAdapter {
   final CollectionHistoryPanel panel;

   PurgeBySizeListener(CollectionHistoryPanel p) {
      super();
      panel = p;
   }

   @Override
   public void widgetSelected(SelectionEvent e) {
      // The flag follows the check box, and the spinner and unit combo are usable only while
      // purging by size.
      panel.purgeBySize = panel.purgeSizeCheck.getSelection();
      panel.sizeSpinner.setEnabled(panel.purgeBySize);
      panel.sizeUnitCombo.setEnabled(panel.purgeBySize);
   }
}

package t3.utils.gui.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Purges by age or not, and enables the age fields to match.
 */
class PurgeByAgeListener extends SelectionAdapter {
   final CollectionHistoryPanel panel;

   PurgeByAgeListener(CollectionHistoryPanel p) {
      super();
      panel = p;
   }

   @Override
   public void widgetSelected(SelectionEvent e) {
      // The flag follows the check box, and the count and unit combos are usable only while
      // purging by age.
      panel.purgeByAge = panel.purgeAgeCheck.getSelection();
      panel.ageCountCombo.setEnabled(panel.purgeByAge);
      panel.ageUnitCombo.setEnabled(panel.purgeByAge);
   }
}

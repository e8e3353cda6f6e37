/*
 * Enables the max-tabs field only while the limit checkbox is ticked.
 */
package t3.utils.gui.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.querybuilder.DefaultValues;

class IntelliShellCheckListener extends SelectionAdapter {
   final IntelliShellPanel panel;

   IntelliShellCheckListener(IntelliShellPanel p) {
      super();
      panel = p;
   }

   @Override
   public void widgetSelected(SelectionEvent e) {
      boolean enabled = panel.limitCheckbox.getSelection();
      panel.maxTabsText.setEnabled(enabled);
      // Unticking also puts the field back to the default max result tab count.
      if (!enabled) {
         final int defaultMaxResultTabs = DefaultValues.getDefaultMaxResultTabs();
         panel.maxTabsText.setText(String.valueOf(defaultMaxResultTabs));
      }
   }
}

/*
 * Adds the text in the panel's URL field to its remote tools endpoint set, refreshes the URL table
 * so the entry appears, then clears the field.
 */
package t3.utils.gui.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class AddUrlListener extends SelectionAdapter {
   final AuthenticationPanel panel;

   AddUrlListener(AuthenticationPanel p) {
      super();
      panel = p;
   }

   @Override
   public void widgetSelected(final SelectionEvent event) {
      panel.remoteToolsEndpoints.add(panel.urlText.getText());
      panel.urlTable.refresh();
      panel.urlText.setText("");
   }
}

/*
 * Replaces the given composite with fresh master password fields on the encryption page and
 * refreshes its scrolling; disposing first removes the old widgets before the new ones are built.
 */
package t3.utils.gui.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

class CloseAndRefreshListener extends SelectionAdapter {
   final Composite composite;
   final EncryptionPreferencePage panel;

   CloseAndRefreshListener(EncryptionPreferencePage page, Composite c) {
      super();
      panel = page;
      composite = c;
   }

   @Override
   public void widgetSelected(SelectionEvent event) {
      super.widgetSelected(event);
      composite.dispose();
      panel.createMasterPasswordFields();
      panel.refreshScroll();
   }
}

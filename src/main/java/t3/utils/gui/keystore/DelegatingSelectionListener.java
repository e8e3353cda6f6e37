/*
 * Passes any button selection on to the key store owner's onOptionSelected.
 */
package t3.utils.gui.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DelegatingSelectionListener extends SelectionAdapter {
   final KeyStoreOwner keyStoreOwner;

   DelegatingSelectionListener(KeyStoreOwner owner) {
      super();
      keyStoreOwner = owner;
   }

   @Override
   public void widgetSelected(SelectionEvent e) {
      keyStoreOwner.onOptionSelected();
   }
}

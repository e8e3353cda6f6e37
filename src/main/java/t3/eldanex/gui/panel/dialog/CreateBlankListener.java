/*
 * On selection events from the blank-field radio, enables the blank type combo only while that
 * radio is selected, then rechecks the dialog's OK button.
 */
package t3.eldanex.gui.panel.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CreateBlankListener extends SelectionAdapter {
   final AddFieldDialog dialog;

   CreateBlankListener(AddFieldDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public void widgetSelected(SelectionEvent e) {
      dialog.blankTypeCombo.setEnabled(dialog.createBlankButton.getSelection());
      dialog.updateOkButton();
   }
}

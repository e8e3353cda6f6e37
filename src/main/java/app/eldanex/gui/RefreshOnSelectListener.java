/*
 * Responds to the custom-collation checkbox by copying its state into the panel, toggling the
 * dependent fields and notifying listeners.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshOnSelectListener extends SelectionAdapter {

   final CollationOptionsComposite panel;

   RefreshOnSelectListener(CollationOptionsComposite panel) {
      this.panel = panel;
   }

   @Override
   public void widgetSelected( SelectionEvent e ) {
      // Events arriving after the checkbox is disposed are ignored.
      if( panel.customCheckbox.isDisposed() )
         return;

      panel.useCustomCollation =
            panel.customCheckbox.getSelection();
      // Fields are enabled or disabled before listeners run, so listeners see the updated form.
      // The panel is marked modified last.
      panel.updateFieldsEnabled();
      panel.notifyStateListeners();
      panel.notifyChanged();
      panel.markModified();
   }
}

/*
 * Forwards every selection event from the widget it is registered on to the owning panel's
 * applyChanges.
 */
package t3.eldanex.gui.model2;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ApplyListener extends SelectionAdapter {
   final TransformPanel owner;

   ApplyListener(TransformPanel owner) {
      this.owner = owner;
   }


   @Override
   public void widgetSelected(SelectionEvent event) {
      owner.applyChanges();
   }
}

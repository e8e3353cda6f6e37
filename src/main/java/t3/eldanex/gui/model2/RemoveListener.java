/*
 * Forwards every selection event from the widget it is registered on to the owning panel's
 * removeSelected.
 */
package t3.eldanex.gui.model2;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RemoveListener extends SelectionAdapter {
   final TransformPanel owner;

   RemoveListener(TransformPanel owner) {
      this.owner = owner;
   }

   @Override
   public void widgetSelected(SelectionEvent event) {
      owner.removeSelected();
   }
}
